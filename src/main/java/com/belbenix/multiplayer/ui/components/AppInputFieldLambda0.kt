package com.belbenix.multiplayer.ui.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.input.VisualTransformation

class AppInputFieldLambda0(
    val value: String,
    val onValueChange: (String) -> Unit,
    val modifier: Modifier,
    val enabled: Boolean,
    val label: @Composable (() -> Unit)?,
    val placeholder: @Composable (() -> Unit)?,
    val leadingIcon: @Composable (() -> Unit)?,
    val trailingIcon: @Composable (() -> Unit)?,
    val singleLine: Boolean,
    val visualTransformation: VisualTransformation,
    val keyboardOptions: KeyboardOptions,
    val readOnly: Boolean,
    val minLines: Int,
    val maxLines: Int,
    val shape: Shape,
    val colors: TextFieldColors,
    val changed: Int,
    val changed1: Int,
    val changed2: Int
) : Function2<Composer?, Int?, Unit> {
    override fun invoke(composer: Composer?, changed: Int?) {
        appInputFieldContent(
            value,
            onValueChange,
            modifier,
            enabled,
            label,
            placeholder,
            leadingIcon,
            trailingIcon,
            singleLine,
            visualTransformation,
            keyboardOptions,
            readOnly,
            minLines,
            maxLines,
            shape,
            colors,
            this.changed,
            this.changed1,
            this.changed2,
            composer,
            changed
        )
    }
}
