/*
 * Builds the connections screen: an invite section that creates, shows, shares and renews a short
 * code, a section for typing and redeeming someone else's code, and a list of existing
 * connections. All data and actions go through ConnectionsViewModel, whose state flows are
 * collected at the top of ConnectionsScreen and whose methods are called from button clicks and
 * effects. CodeInput normalizes typed text before handing it back to the caller, so the screen's
 * code state only ever holds up to CODE_LEN uppercase letters or digits. shareInvite starts the
 * platform send intents and reports by its return value whether an app could be launched.
 */
package com.wellaro.touch.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.wellaro.touch.ConnectionsViewModel
import com.wellaro.touch.net.Connection
import com.wellaro.touch.ui.theme.bg
import com.wellaro.touch.ui.theme.accent
import com.wellaro.touch.ui.theme.success
import com.wellaro.touch.ui.theme.borderC
import com.wellaro.touch.ui.theme.danger
import com.wellaro.touch.ui.theme.surfaceAlt
import com.wellaro.touch.ui.theme.textMuted
import com.wellaro.touch.ui.theme.textStrong
import com.wellaro.touch.ui.theme.instrument
import com.wellaro.touch.ui.theme.bricolage

/** 5 karakterlik davet kodu — 5 kutucuk; tek görünmez alanla klavye açılır. */
internal const val CODE_LEN = 5

/**
 * Shows one invisible text field drawn as CODE_LEN separate boxes; the caller owns the text and
 * receives only normalized values through onValueChange.
 */
@Composable
internal fun CodeInput(
    value: String,
    onValueChange: (String) -> Unit,
) {
    // The requester is attached to the field below so focus can be moved to it through this
    // object.
    val focus = remember { FocusRequester() }
    // Every edit is uppercased, stripped of anything that is not a letter or digit, then cut to
    // CODE_LEN, so typing "ab-1c9x" reports "AB1C9". isLetterOrDigit accepts any Unicode letter,
    // not only ASCII ones.
    BasicTextField(
        value = value,
        onValueChange = { v -> onValueChange(v.uppercase().filter { it.isLetterOrDigit() }.take(CODE_LEN)) },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Ascii,
            capitalization = KeyboardCapitalization.Characters,
        ),
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focus),
        decorationBox = {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Boxes are drawn from the caller's value, not from the field's internal text, so
                // what is shown always matches the normalized code.
                for (i in 0 until CODE_LEN) {
                    // Positions past the end of the text yield null from getOrNull, which becomes
                    // an empty box.
                    val ch = value.getOrNull(i)?.toString().orEmpty()
                    // The highlighted box is the next one to fill: with "AB" typed, box 2 is
                    // accented. Once all CODE_LEN characters are typed, value.length is 5 and no
                    // index in 0..4 matches, so no box is highlighted.
                    val active = i == value.length
                    // Each box takes an equal share of the row width through weight, with 8 dp
                    // gaps between them.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(56.dp)
                            .background(bg, RoundedCornerShape(12.dp))
                            .border(2.dp, if (active) accent else borderC, RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // ch is one character or empty, shown bold and centred in its box.
                        Text(
                            ch,
                            color = textStrong,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = bricolage,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Renders the whole screen from the view model's flows; onRequestControl receives the other side's
 * id of a tapped connection.
 */
@Composable
fun ConnectionsScreen(
    vm: ConnectionsViewModel,
    onRequestControl: (String) -> Unit,
    // null ise geri tuşu gösterilmez.
    onBack: (() -> Unit)? = null,
) {
    // Each flow is collected only while the lifecycle is at least started, and any new value
    // recomposes the parts that read it.
    val connections by vm.connections.collectAsStateWithLifecycle()
    val nicknames by vm.nicknames.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val invite by vm.invite.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    val loadFailed by vm.loadFailed.collectAsStateWithLifecycle()

    // Ekran açıldığında bağlantıları yenile.
    LaunchedEffect(Unit) { vm.refresh() }

    // context is used to start share intents and show a toast; clipboard receives the copied code.
    val context = androidx.compose.ui.platform.LocalContext.current
    val clipboard = androidx.compose.ui.platform.LocalClipboardManager.current
    // The typed join code lives only in this composition and is reset to empty after each join
    // attempt.
    var code by remember { mutableStateOf("") }
    var showCreate by remember { mutableStateOf(false) }

    // The Surface fills the screen with the bg colour, and the provider below makes instrument the
    // default font for every Text inside.
    Surface(modifier = Modifier.fillMaxSize(), color = bg) {
        // Bağlantılarım ekranı genelinde Instrument Sans (gövde).
        CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(fontFamily = instrument)) {
        // Geri tuşu yalnızca onBack verildiğinde çizilir.
        Column(Modifier.fillMaxSize()) {
            // With no back handler the whole top row is omitted, so the scrolling content starts
            // at the top edge.
            if (onBack != null) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    androidx.compose.material3.IconButton(onClick = onBack) {
                        androidx.compose.material3.Icon(
                            androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Geri",
                            tint = textMuted,
                        )
                    }
                }
            }
            // Only this column scrolls; weight(1f) gives it whatever height is left after the back
            // row and the bottom spacer. That spacer asks for 30% of the screen's maximum height,
            // so on an 800 dp tall screen about 240 dp stays empty below the content.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // ---- Mesaj şeridi (davet sonucu / hata)
                message?.let { m ->
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = if (!m.isError) success.copy(alpha = 0.18f) else danger.copy(alpha = 0.18f),
                        ),
                        shape = RoundedCornerShape(10.dp),
                    ) {
                        // The message text takes the free width so the confirm button stays at the
                        // right edge even for long messages.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                m.text,
                                color = textStrong,
                                fontSize = 13.sp,
                                modifier = Modifier.weight(1f),
                            )
                            // Clearing the message makes message null, which removes this whole
                            // card on the next recomposition.
                            TextButton(onClick = { vm.clearMessage() }) {
                                Text("Tamam", color = accent)
                            }
                        }
                    }
                }

                // ---- Davet et (kod oluştur)
                Section("Davet et") {
                    // invite being null means no code is active, so only the create button is
                    // shown; otherwise the code card replaces it.
                    if (invite == null) {
                        // The button is disabled while busy, which keeps a second create request
                        // from starting before the first one finishes.
                        TextButton(
                            onClick = { vm.createInvite("partner") },
                            enabled = !busy,
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(surfaceAlt, RoundedCornerShape(12.dp))
                                .padding(horizontal = 96.dp, vertical = 14.dp),
                            content = {
                                Text(
                                    if (busy) "Oluşturuluyor…" else "Kod oluştur",
                                    color = accent,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            },
                        )
                    } else {
                        // invite is a delegated property, so Kotlin cannot smart-cast it after the
                        // null check; the value is copied into inv once and used from then on.
                        val inv = invite!!
                        // Tamamlanınca kapat; 5 dakikadan eskiyse yeni kod üret. The clock is read
                        // again every second, so a code left on screen still goes stale.
                        val now = remember { mutableStateOf(android.os.SystemClock.elapsedRealtime()) }
                        // Keyed on the code, so the ticker is restarted whenever a new code
                        // replaces the old one and is cancelled when the card leaves composition.
                        LaunchedEffect(inv.code) { runNowTicker(now, android.os.SystemClock::elapsedRealtime) }
                        // elapsedRealtime counts from boot and keeps running during sleep, so
                        // wall-clock changes do not affect it. Example: a code created at
                        // 1,000,000 ms becomes stale once now passes 1,300,000 ms, since 5 * 60 *
                        // 1000 is 300,000.
                        val stale = now.value - inv.createdElapsedMs > 5 * 60 * 1000L
                        // The effect reruns only when completed or stale changes, so one stale
                        // flip asks for one new code. A completed invite is dismissed even if it
                        // is also stale. A fresh code carries a new createdElapsedMs, which turns
                        // stale back to false.
                        LaunchedEffect(inv.completed, stale) {
                            if (inv.completed) vm.dismissInvite()
                            else if (stale) vm.createInvite("partner")
                        }
                        // The card shows the code, share buttons, a copy link, the lifetime in
                        // minutes and a close button, in that order.
                        Card(
                            colors = CardDefaults.cardColors(containerColor = surfaceAlt),
                            shape = RoundedCornerShape(12.dp),
                        ) {
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(14.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text("Davet kodu", color = textMuted, fontSize = 11.sp)
                                // ---- Büyük davet kodu — yuvarlak kutuda, tek satırda.
                                Box(
                                    modifier = Modifier
                                        .padding(top = 4.dp)
                                        .fillMaxWidth()
                                        .background(bg, RoundedCornerShape(12.dp))
                                        .border(1.dp, accent, RoundedCornerShape(12.dp))
                                        .padding(vertical = 14.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // softWrap is off so the code stays on a single line at 40 sp
                                    // instead of breaking inside the box.
                                    Text(
                                        inv.code,
                                        color = accent,
                                        fontSize = 40.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = bricolage,
                                        textAlign = TextAlign.Center,
                                        softWrap = false,
                                    )
                                }
                                // The share text is rebuilt only when the code changes, not on
                                // every ticker-driven recomposition.
                                val inviteText = remember(inv.code) {
                                    "Speed Touch käşifimize katıl! Speed Touch ikime yapay zekadan " +
                                        "yardım alıp senin için bol bol tövbe kullanabileceğiz! " +
                                        "Davet kodum: ${inv.code}"
                                }
                                // The first button shares only through the specific messaging app,
                                // and the second opens the system chooser.
                                Row(
                                    Modifier.padding(top = 8.dp),
                                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                                ) {
                                    // WhatsApp ile gönder; bulunamazsa uyarı göster.
                                    androidx.compose.material3.IconButton(onClick = {
                                        if (!shareInvite(context, inviteText, whatsappOnly = true)) {
                                            // A false result means neither of the two packages
                                            // tried by shareInvite could be started, so the user
                                            // gets a long toast instead.
                                            android.widget.Toast.makeText(
                                                context,
                                                "WhatsApp bulunamadı. Genel sür kullanın.",
                                                android.widget.Toast.LENGTH_LONG,
                                            ).show()
                                        }
                                    }) {
                                        androidx.compose.material3.Icon(
                                            androidx.compose.ui.res.painterResource(
                                                com.wellaro.touch.R.drawable.ic_whatsapp,
                                            ),
                                            contentDescription = "WhatsApp ile gönder",
                                            tint = textMuted,
                                        )
                                    }
                                    // Diğer — sistem paylaşım sayfasını açar.
                                    androidx.compose.material3.IconButton(onClick = {
                                        shareInvite(context, inviteText, whatsappOnly = false)
                                    }) {
                                        androidx.compose.material3.Icon(
                                            androidx.compose.material.icons.Icons.Filled.Share,
                                            contentDescription = "Diğer uygulamalarla gönder",
                                            tint = textMuted,
                                        )
                                    }
                                }
                                // Kodu kopyala — yalnız kod panoya.
                                Text(
                                    "Kopyala",
                                    color = textMuted,
                                    fontSize = 11.sp,
                                    modifier = Modifier
                                        .padding(top = 4.dp)
                                        .clickable {
                                            // Only the bare code goes to the clipboard, not the
                                            // full invite text built above.
                                            clipboard.setText(AnnotatedString(inv.code))
                                        },
                                )
                                // Integer division rounds down: a ttlSeconds of 600 shows 10
                                // minutes, and 299 shows 4.
                                Text(
                                    "Süre: ${inv.ttlSeconds / 60} dk",
                                    color = textMuted,
                                    fontSize = 11.sp,
                                    modifier = Modifier.padding(top = 8.dp),
                                )
                                // Dismissing sets invite back to null through the view model,
                                // which brings back the create button.
                                TextButton(onClick = { vm.dismissInvite() }) {
                                    Text("Kapat", color = textMuted, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }

                // ---- Koda katıl
                Section("Koda katıl") {
                    // The join section stacks the code boxes and the join button 10 dp apart.
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // CodeInput already normalizes the text, so code never exceeds CODE_LEN
                        // characters.
                        CodeInput(value = code, onValueChange = { code = it })
                        // Enabled only for a full five-character code while nothing is busy. The
                        // local code is cleared right after consumeInvite is called, before its
                        // outcome is known, and the result reaches the user through the message
                        // strip.
                        Button(
                            onClick = { vm.consumeInvite(code); code = "" },
                            enabled = !busy && code.length == CODE_LEN,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = surfaceAlt, contentColor = accent),
                            shape = RoundedCornerShape(12.dp),
                        ) {
                            Text(
                                if (busy) "İşleniyor…" else "Katıl",
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = instrument,
                            )
                        }
                    }
                }

                // ---- Bağlantılarım
                Section("Bağlantılarım") {
                    // When the list is empty, loadFailed chooses between a load-error text and a
                    // first-use hint; any non-empty list is shown even if loading failed.
                    if (connections.isEmpty()) {
                        Text(
                            if (loadFailed) "Bağlantılar alınamadı. Temaslarınız korunuyor; daha sonra tekrar deneyin."
                            else "Henüz bağlantı yok. Başka bir cihaz NFC ile dokunurken, " +
                                "veya davet kodunu paylaşıp karşı taraftan Katıl'a basmasını isteyerek ekleyin.",
                            color = textMuted,
                            fontSize = 13.sp,
                            fontFamily = instrument,
                        )
                    } else {
                        // The display name comes from vm.displayName for each connection, and the
                        // row passes the same callback through for control requests.
                        connections.forEach { c ->
                            ConnectionRow(
                                connection = c,
                                name = vm.displayName(c),
                                onRequestControl = onRequestControl,
                            )
                        }
                    }
                }
            }
            // Altta boşluk bırakır.
            androidx.compose.foundation.layout.Spacer(
                Modifier.fillMaxWidth().fillMaxHeight(0.3f),
            )
        }
        }
    }
}

/**
 * Shows one connection as a card with its name, a fixed status line and an icon button that
 * reports connection.otherId to onRequestControl.
 */
@Composable
internal fun ConnectionRow(
    connection: Connection,
    name: String,
    onRequestControl: (String) -> Unit,
) {
    Card(
        colors = CardDefaults.cardColors(containerColor = surfaceAlt),
    ) {
        // SpaceBetween together with the weighted text column pushes the icon button to the right
        // edge.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets a long name take the free width instead of pushing the button off
            // the row.
            Column(Modifier.weight(1f)) {
                Text(name, color = textStrong, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // The status text is fixed; it does not come from connection.
                Text("Bağlı", color = textMuted, fontSize = 12.sp)
            }
            // Tek simge düğmesi: tıklayınca bu bağlantı için kontrol isteği gönderilir.
            androidx.compose.material3.TextButton(
                onClick = { onRequestControl(connection.otherId) },
                content = { androidx.compose.material3.Icon(RemoteIcon, contentDescription = null) },
            )
        }
    }
}

/**
 * Davet metnini paylaşır. [whatsappOnly] ise yalnızca WhatsApp (önce com.whatsapp,
 * sonra com.whatsapp.w4b) denenir; hiçbiri açılamazsa false döner. Aksi halde paket
 * sınırı olmadan sistem seçicisi açılır.
 */
internal fun shareInvite(context: Context, text: String, whatsappOnly: Boolean): Boolean {
    // Builds and starts one plain-text send intent; a null pkg means any app may handle it through
    // the chooser.
    fun send(pkg: String?): Boolean {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            // setPackage limits resolution to that one app, so if it is not installed
            // startActivity throws ActivityNotFoundException.
            if (pkg != null) setPackage(pkg)
        }
        // The chooser wraps the intent only when no package is set, so the user picks the target
        // app.
        val launch = if (pkg == null) Intent.createChooser(intent, "Davet paylaş") else intent
        // Only ActivityNotFoundException is turned into false; any other exception from
        // startActivity passes through to the caller.
        return try {
            context.startActivity(launch)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
    // The || short-circuits, so the second package is tried only when the first one fails to
    // start, and true comes back as soon as either one starts.
    return if (whatsappOnly) {
        // Önce WhatsApp, sonra Business; ikisi de yoksa false.
        send("com.whatsapp") || send("com.whatsapp.w4b")
    } else {
        // The general sharing button ignores this return value; only the single-app path shows a
        // warning on false.
        send(null) // genel seçici
    }
}
