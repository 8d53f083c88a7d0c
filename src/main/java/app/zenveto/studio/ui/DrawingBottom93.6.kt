package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 작은 원형 스텝 버튼: 틴트가 없으면 채운 원, 있으면 틴트 테두리 원.
@Composable
internal fun Step93(
    symbol: String,
    label: String,
    enabled: Boolean,
    controlTint: Color?,
    onClick: () -> Unit,
) {
    val s = LocalStudio.current
    // The outer 24dp box is the touch target and holds the click and semantics; the inner 15dp
    // circle is only the visible part.
    Box(
        modifier = Modifier
            .size(24.dp)
            .semantics {
                // Screen readers announce the label, not the symbol glyph.
                contentDescription = label
                role = Role.Button
            }
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(15.dp)
                .then(
                    if (controlTint == null) {
                        Modifier.background(
                            if (enabled) s.fg else s.fg.copy(alpha = 0.20f),
                            CircleShape,
                        )
                    } else {
                        // When disabled, the border fades to 40% alpha while the fill variant
                        // fades to 20%.
                        Modifier.border(
                            width = 1.dp,
                            color = controlTint.copy(alpha = if (enabled) 1f else 0.40f),
                            shape = CircleShape,
                        )
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Without a tint, the symbol takes the panel colour so it stands out on the filled
            // circle; with a tint, it matches the border.
            Text(
                text = symbol,
                color = controlTint ?: s.panel,
                fontSize = 12.sp,
                lineHeight = 12.sp,
            )
        }
    }
}
