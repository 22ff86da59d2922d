/*
 * Failure of a panel client action, keeping its HTTP status code.
 */
package com.belbenix.multiplayer.data.remote

class PanelHttpException(val status: Int, message: String) : IllegalStateException(message)
