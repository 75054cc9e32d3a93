/*
 * Builds the settings page as one scrolling column of cards: appearance, page transition,
 * gestures, the question-bank card and the navigation rows. Each control reads a LocalStore field
 * and writes the new value straight back. The page reads LocalStore.uiVersion so that those writes
 * recompose it. The repo card gets the installed built-in bank plus busy, error and progress state
 * kept here, and the bottom rows leave the page only by passing a Dest to onOpen.
 */
package com.talvatec.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvatec.app.data.LocalBankRepo
import com.talvatec.app.data.LocalStore
import com.talvatec.app.data.PageTransition
import com.talvatec.app.data.PaletteId
import com.talvatec.app.data.ThemeMode

/** 设置：外观（主题、配色、圆角）、转场与手势、功能仓库，以及其他页面的入口。 */
@Composable
fun SettingsScreen(onBack: () -> Unit, onOpen: (Dest) -> Unit) {
    val context = LocalContext.current
    // The scope is tied to this screen, so coroutines the repo card launches in it are cancelled
    // when the page leaves composition.
    val scope = rememberCoroutineScope()
    // Every setter below bumps uiVersion, so reading it shows the new values at once.
    LocalStore.uiVersion
    // Recomputed only when LocalBankRepo.revision changes. It holds the first meta marked builtIn,
    // or null when no built-in bank exists.
    val installed = remember(LocalBankRepo.revision) { LocalBankRepo.metas(context).firstOrNull { it.builtIn } }
    // These states are owned by the page rather than the repo card, so they outlive recompositions
    // of the card. progress starts at -1.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val progress = remember { mutableIntStateOf(-1) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(6.dp))
        ScreenHeader(onBack, "设置", "外观、题库与功能")
        Spacer(Modifier.height(16.dp))

        SectionTitle("外观")
        Spacer(Modifier.height(9.dp))
        AppCard {
            Text("主题模式", color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(9.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One equal-width pill per ThemeMode. The pill matching the stored mode is
                // highlighted, and a tap stores its mode.
                ThemeMode.entries.forEach { m ->
                    Choice(m.label, LocalStore.themeMode == m, Modifier.weight(1f)) { LocalStore.themeMode = m }
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("配色方案", color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(9.dp))
            // Palettes are laid out three per row, and weight(1f) splits each row among its own
            // items. The six PaletteId values give two full rows, while a shorter last row would
            // stretch its tiles.
            PaletteId.entries.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { id -> PaletteChoice(id, Modifier.weight(1f)) }
                }
                Spacer(Modifier.height(8.dp))
            }
            // The hue slider only appears while the custom palette is selected.
            if (LocalStore.palette == PaletteId.Custom) {
                // Only the hue is read back from the stored colour. The slider writes fixed
                // saturation 0.6 and value 0.75, so dragging to 120 stores HSV(120, 0.6, 0.75)
                // whatever the earlier saturation was.
                val hsv = FloatArray(3).also { android.graphics.Color.colorToHSV(LocalStore.customColor, it) }
                // toInt truncates, so a hue of 359.9 shows as 359°.
                Text("自定义颜色 · 色相 ${hsv[0].toInt()}°", color = inkMuted, fontSize = 12.sp)
                Slider(
                    value = hsv[0], valueRange = 0f..360f,
                    onValueChange = { LocalStore.customColor = android.graphics.Color.HSVToColor(floatArrayOf(it, 0.6f, 0.75f)) },
                )
            }
            Spacer(Modifier.height(8.dp))
            // The label truncates the radius, so 12.7 shows as 12 dp while the stored value keeps
            // its fraction.
            Text("卡片圆角 ${LocalStore.cornerDp.toInt()} dp", color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The slider has no steps, so any float in 0..32 is stored. AppTheme provides it as
            // localCardRadius.
            Slider(value = LocalStore.cornerDp, onValueChange = { LocalStore.cornerDp = it }, valueRange = 0f..32f)
        }

        Spacer(Modifier.height(18.dp))
        SectionTitle("页面转场")
        Spacer(Modifier.height(9.dp))
        AppCard(contentPadding = PaddingValues(vertical = 6.dp, horizontal = 8.dp)) {
            // The row and its RadioButton both set the same transition, so tapping either the text
            // or the button selects it.
            PageTransition.entries.forEach { t ->
                Row(
                    Modifier.fillMaxWidth().clickable { LocalStore.pageTransition = t }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = LocalStore.pageTransition == t, onClick = { LocalStore.pageTransition = t })
                    Column(Modifier.weight(1f)) {
                        Text(t.label, color = ink, fontSize = 14.sp)
                        Text(t.desc, color = inkMuted, fontSize = 11.sp)
                    }
                }
            }
        }

        Spacer(Modifier.height(18.dp))
        SectionTitle("手势")
        Spacer(Modifier.height(9.dp))
        AppCard {
            // Each switch writes its LocalStore flag at once, and the switch shows the new value
            // after the uiVersion-driven recomposition.
            SwitchRow("预测性返回", "返回手势时先预览上一页", LocalStore.predictiveBack) { LocalStore.predictiveBack = it }
            Spacer(Modifier.height(10.dp))
            SwitchRow("长按切题", "做题时长按左半屏上一题、右半屏下一题", LocalStore.longPressBack) { LocalStore.longPressBack = it }
        }

        Spacer(Modifier.height(18.dp))
        SectionTitle("题库与功能")
        Spacer(Modifier.height(9.dp))
        // The soft gray fill and transparent border set this card apart from the setting cards
        // above it.
        AppCard(containerColor = softGray, borderColor = Color.Transparent) {
            // Receives the MutableState holders themselves rather than their values, so its writes
            // to busy, error and progress are seen by this page. It launches its work in scope.
            FeatureRepoCardContent(installed, scope, context, busy, error, progress)
        }
        Spacer(Modifier.height(9.dp))
        // Rows never navigate on their own. The caller maps each Dest to a page.
        LinkRow(Icons.Filled.Extension, "功能仓库") { onOpen(Dest.Features) }
        Spacer(Modifier.height(9.dp))
        LinkRow(Icons.Filled.NetworkCheck, "网络代理") { onOpen(Dest.Proxy) }
        Spacer(Modifier.height(9.dp))
        LinkRow(Icons.Filled.SystemUpdate, "检查更新") { onOpen(Dest.Update) }
        Spacer(Modifier.height(9.dp))
        LinkRow(Icons.Filled.Info, "关于") { onOpen(Dest.About) }
        Spacer(Modifier.height(36.dp))
    }
}

@Composable
private fun Choice(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // RoundedCornerShape(50) means 50 percent, giving fully round ends at any height. clip comes
    // before background and border, so both follow the pill shape.
    Box(
        modifier.clip(RoundedCornerShape(50)).background(if (selected) brandSoft else softGray)
            .border(1.dp, if (selected) brand else Color.Transparent, RoundedCornerShape(50))
            .clickable(onClick = onClick).padding(vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = if (selected) brand else ink, fontSize = 13.sp) }
}

@Composable
private fun PaletteChoice(id: PaletteId, modifier: Modifier) {
    val accent = paletteColor(id)
    // Blends the accent at 13% alpha over the card colour, the same blend appColors uses for
    // brandSoft in light mode. Each tile therefore previews that palette's soft fill.
    val preview = PalettePreview(bg = accent.copy(alpha = 0.13f).compositeOver(cardWhite), accent = accent)
    val selected = LocalStore.palette == id
    Column(
        modifier.clip(RoundedCornerShape(16.dp)).background(preview.bg)
            .border(1.5.dp, if (selected) preview.accent else Color.Transparent, RoundedCornerShape(16.dp))
            .clickable { LocalStore.palette = id }.padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(22.dp).clip(CircleShape).background(preview.accent))
        Spacer(Modifier.height(6.dp))
        Text(id.label, color = ink, fontSize = 11.sp)
    }
}

@Composable
private fun SwitchRow(title: String, desc: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(desc, color = inkMuted, fontSize = 11.sp)
        }
        // The switch only shows checked. It flips when onChange stores a new value that comes back
        // through recomposition.
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun LinkRow(icon: ImageVector, title: String, onClick: () -> Unit) {
    // The whole card is the click target, and the trailing Chevron marks it as leading to another
    // page.
    AppCard(onClick = onClick, contentPadding = PaddingValues(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StarIconBadge(icon, size = 38.dp, iconSize = 17.dp)
            Spacer(Modifier.width(12.dp))
            Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Chevron()
        }
    }
}
