/*
 * Renders one prepared playlist item full-screen in Compose, picking a surface from its render
 * mode: ExoPlayer for video, Coil for images, PdfRenderer for local PDFs, a YouTube iframe WebView
 * that works through fallback attempts, or a plain WebView. Each surface reports back to the
 * PlaylistEngine: video end and error callbacks, onVideoError once every YouTube attempt has
 * failed, and onWebTimerFinished when a web item's durationMs has elapsed. Keying on the item id
 * discards remembered state, running effects and hosted views whenever the item changes. On
 * disposal the ExoPlayer is released and the WebViews are destroyed in onRelease. A missing URI or
 * id shows an ErrorSurface instead of the media.
 */
package com.lanvovia.player.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lanvovia.player.data.model.PreparedContent
import com.lanvovia.player.data.model.RenderMode
import com.lanvovia.player.playback.PlaylistEngine
import com.lanvovia.player.playback.YoutubeEmbed
import com.lanvovia.player.ui.widgets.CreationCanvas
import com.lanvovia.player.util.DiagnosticLog
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

@Composable
fun NativePlaybackSurface(
    prepared: PreparedContent?,
    engine: PlaylistEngine,
    modifier: Modifier = Modifier,
) {
    // The literal "none" is the key when nothing is prepared, so all null items share one
    // composition identity.
    val itemId = prepared?.item?.row?.id ?: "none"
    // A new id tears down the whole subtree, which releases the old player, destroys old WebViews
    // and resets attempt counters and timers, so nothing from the previous item carries over.
    key(itemId) {
    val mode = prepared?.mode
    when {
        prepared == null || mode == null -> ErrorSurface("Contenido no disponible", modifier)
        mode == RenderMode.NATIVE_VIDEO -> VideoSurface(prepared, engine, modifier)
        mode == RenderMode.NATIVE_IMAGE -> ImageSurface(prepared, modifier)
        mode == RenderMode.NATIVE_PDF -> PdfSurface(prepared, engine, modifier)
        mode == RenderMode.NATIVE_CREATION -> {
            val creation = prepared.item.creation
            if (creation == null) ErrorSurface("Creación no disponible", modifier)
            else CreationCanvas(creation, modifier)
        }
        mode == RenderMode.WEB_FALLBACK -> {
            // A WEB_FALLBACK item with a non-blank YouTube id goes through the embed path with its
            // fallback attempts; every other WEB_FALLBACK item opens as a plain page.
            if (!prepared.youtubeVideoId.isNullOrBlank()) {
                YoutubeSurface(prepared, engine, modifier)
            } else {
                WebSurface(prepared, engine, modifier)
            }
        }
        // This is a statement-form when with no else branch, so a mode that matches none of these
        // branches composes nothing at all.
        mode == RenderMode.SKIP -> ErrorSurface("Contenido no disponible", modifier)
    }
    }
}

@Composable
private fun ErrorSurface(message: String, modifier: Modifier = Modifier) {
    // Black full-size box with dimmed centred text; callers return right after it so nothing else
    // is composed on top.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        Text(message, color = Color.White.copy(alpha = 0.35f), fontSize = 18.sp)
    }
}

@OptIn(UnstableApi::class)
@Composable
private fun VideoSurface(prepared: PreparedContent, engine: PlaylistEngine, modifier: Modifier) {
    val context = LocalContext.current
    // Without a URI no player is built and the composable returns early.
    val uri = prepared.mediaUri ?: run {
        ErrorSurface("Vídeo no disponible", modifier)
        return
    }

    // A new player is built only when the URI changes, and the muted flag is read just once, at
    // build time.
    val exoPlayer = remember(uri) {
        ExoPlayer.Builder(context).build().apply {
            repeatMode = Player.REPEAT_MODE_OFF
            volume = if (prepared.muted) 0f else 1f
        }
    }

    // When the URI changes, remember has already built the new player, and this effect's onDispose
    // then removes the listener from the old one and releases it before the new media item is set.
    DisposableEffect(exoPlayer, uri) {
        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(uri)))
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
        // The start is truncated to whole seconds and only positive values seek, for example 12
        // becomes seekTo(12000), while 0 or null starts from the beginning.
        prepared.videoStartSec?.toInt()?.takeIf { it > 0 }?.let { start ->
            exoPlayer.seekTo(start * 1000L)
        }

        val listener = object : Player.Listener {
            // With repeat off playback stops at the end, and this flag makes sure onVideoEnded
            // fires only once per listener even if STATE_ENDED is reported again.
            private var hasEnded = false

            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED && !hasEnded) {
                    hasEnded = true
                    engine.onVideoEnded()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // A null exception message is replaced by the fixed text so the engine always
                // receives a string.
                engine.onVideoError(error.message ?: "video error")
            }
        }
        exoPlayer.addListener(listener)

        onDispose {
            exoPlayer.removeListener(listener)
            exoPlayer.release()
        }
    }

    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                player = exoPlayer
                // The controller is hidden, so the surface only shows the video and cannot be
                // driven by touch.
                useController = false
                setShutterBackgroundColor(android.graphics.Color.BLACK)
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
            }
        },
        modifier = modifier
            .fillMaxSize(),
        update = { view ->
            // Keep the view bound to the current player.
            view.player = exoPlayer
        },
    )
}

@Composable
private fun ImageSurface(prepared: PreparedContent, modifier: Modifier) {
    val uri = prepared.mediaUri ?: run {
        ErrorSurface("Imagen no disponible", modifier)
        return
    }
    key(uri) {
        val context = LocalContext.current
        val model = if (uri.startsWith("file://")) {
            ImageRequest.Builder(context).data(Uri.parse(uri)).crossfade(true).build()
        } else {
            ImageRequest.Builder(context).data(uri).crossfade(true).build()
        }
        AsyncImage(
            model = model,
            contentDescription = null,
            modifier = modifier
                .fillMaxSize()
                .background(Color.Black),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun PdfSurface(prepared: PreparedContent, engine: PlaylistEngine, modifier: Modifier) {
    val uri = prepared.mediaUri ?: run {
        ErrorSurface("PDF no disponible", modifier)
        return
    }
    if (uri.startsWith("file://")) {
        val path = uri.removePrefix("file://")
        // pdfPage is treated as 1-based, so page 3 becomes index 2, and 0 or negative values clamp
        // to the first page.
        val pageIndex = (prepared.pdfPage - 1).coerceAtLeast(0)
        // Rendering runs synchronously during composition and is cached per path and page; a null
        // result leads to the error surface below.
        val bitmap = remember(path, pageIndex) { renderPdfPage(File(path), pageIndex) }
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = modifier
                    .fillMaxSize()
                    .background(Color.White),
                contentScale = ContentScale.Fit,
            )
        } else {
            ErrorSurface("No se pudo renderizar PDF", modifier)
        }
    } else {
        // Non-file PDFs are shown as a web page, and overriding webUrl makes WebSurface load this
        // URI because it prefers webUrl.
        WebSurface(prepared.copy(webUrl = uri), engine, modifier)
    }
}

/**
 * The page is rendered at twice its point size, so a 612×792 page yields a 1224×1584 ARGB bitmap.
 * An index past the last page returns null, and any thrown exception becomes null through
 * runCatching. The inline use blocks close the renderer and descriptor even on the early return.
 */
private fun renderPdfPage(file: File, pageIndex: Int): Bitmap? {
    return runCatching {
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
            PdfRenderer(pfd).use { renderer ->
                if (pageIndex >= renderer.pageCount) return null
                renderer.openPage(pageIndex).use { page ->
                    val scale = 2
                    val bitmap = Bitmap.createBitmap(
                        page.width * scale,
                        page.height * scale,
                        Bitmap.Config.ARGB_8888,
                    )
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    bitmap
                }
            }
        }
    }.getOrNull()
}

/**
 * This is how long an attempt may go without a start signal before the next attempt is tried.
 */
private const val YOUTUBE_LOAD_TIMEOUT_MS = 15_000L

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun YoutubeSurface(prepared: PreparedContent, engine: PlaylistEngine, modifier: Modifier) {
    val videoId = prepared.youtubeVideoId ?: run {
        ErrorSurface("YouTube no disponible", modifier)
        return
    }

    // Rebuild the attempt list when the video, mute state or start offset changes.
    val attempts = remember(videoId, prepared.muted, prepared.videoStartSec) {
        // Each attempt supplies the embed URL and the base URL its HTML is loaded with;
        // attemptIndex walks this list in order.
        YoutubeEmbed.attempts(videoId, prepared.muted, prepared.videoStartSec)
    }
    // These counters reset only when the video id changes, not when the mute state or start offset
    // does.
    var attemptIndex by remember(videoId) { mutableIntStateOf(0) }
    var failed by remember(videoId) { mutableStateOf(false) }
    // This is bumped on every switch and is part of the timeout effect's keys and the view key, so
    // each attempt gets a fresh timer and a fresh WebView.
    var loadGeneration by remember(videoId) { mutableIntStateOf(0) }
    // A new holder is made for each attempt. A late start signal from an old WebView therefore
    // sets its own stale holder, not the current one. @Volatile lets the timeout coroutine see
    // writes made from WebView callbacks.
    val playbackOk = remember(videoId, attemptIndex) {
        object { @Volatile var value = false }
    }

    // Once failed is set this does nothing. Otherwise it advances to the next attempt or, on the
    // last one, marks failure; with three attempts, failures at index 0 and 1 move to 1 and 2, and
    // a failure at 2 sets failed.
    val failAndSkip = {
        if (!failed) {
            if (attemptIndex < attempts.lastIndex) {
                DiagnosticLog.w("youtube", "Embed attempt ${attemptIndex + 1} failed for $videoId, trying fallback")
                attemptIndex++
                loadGeneration++
            } else {
                failed = true
                DiagnosticLog.e("youtube", "All embed attempts failed for $videoId (152-4 or timeout)")
            }
        }
    }

    // WebView callbacks and the timeout coroutine capture this state once, so reading .value gives
    // them the latest lambda with the current attemptIndex and failed flag.
    val failAndSkipState = rememberUpdatedState(failAndSkip)

    // Move on to the next attempt if playback has not started within the timeout.
    LaunchedEffect(videoId, attemptIndex, loadGeneration) {
        if (failed) return@LaunchedEffect
        // Clearing the flag at the start of each attempt means only a start signal that arrives
        // during this wait counts.
        playbackOk.value = false
        delay(YOUTUBE_LOAD_TIMEOUT_MS)
        if (!playbackOk.value && !failed) {
            failAndSkipState.value.invoke()
        }
    }

    // The error surface stays up for 2.5 s before the engine is told, and this happens only once
    // failed turns true.
    LaunchedEffect(failed) {
        if (failed) {
            delay(2500)
            engine.onVideoError("YouTube no disponible (152-4)")
        }
    }

    // This item-duration timer runs independently of the attempts, with a minimum of 1 s, so
    // durationMs 0 ends the item after 1000 ms. It restarts when failed changes and then returns
    // at once.
    LaunchedEffect(videoId, prepared.durationMs, failed) {
        if (failed) return@LaunchedEffect
        delay(prepared.durationMs.coerceAtLeast(1000))
        engine.onWebTimerFinished()
    }

    if (failed) {
        ErrorSurface("YouTube no disponible\nCódigo 152-4", modifier)
        return
    }

    // The index is clamped into the list's bounds before the lookup.
    val attempt = attempts[attemptIndex.coerceIn(0, attempts.lastIndex)]

    // Any change of attempt creates a new WebView, and the one it replaces is destroyed through
    // onRelease.
    key(videoId, attemptIndex, loadGeneration) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    configureForYoutubeEmbed(
                        webView = this,
                        onEmbedError = { failAndSkipState.value.invoke() },
                        onPlaybackStarted = { playbackOk.value = true },
                    )
                    val html = YoutubeEmbed.buildIframeHtml(attempt.embedUrl)
                    DiagnosticLog.i("youtube", "Loading embed attempt ${attemptIndex + 1}: ${attempt.embedUrl}")
                    // The iframe HTML is loaded with the attempt's base URL as its origin; there
                    // is no history URL.
                    loadDataWithBaseURL(
                        attempt.baseUrl,
                        html,
                        "text/html",
                        "UTF-8",
                        null,
                    )
                }
            },
            modifier = modifier
                .fillMaxSize()
                .background(Color.Black),
            // A WebView left behind by a new attempt or item would go on playing and running script.
            onRelease = { it.destroy() },
        )
    }
}

@SuppressLint("SetJavaScriptEnabled")
private fun configureForYoutubeEmbed(
    webView: WebView,
    onEmbedError: () -> Unit,
    onPlaybackStarted: () -> Unit,
) {
    // This flag belongs to one WebView, so onEmbedError fires at most once even when console,
    // network and navigation errors all arrive. It also stops the assumed start after an error.
    val errored = AtomicBoolean(false)

    fun signalError() {
        if (errored.compareAndSet(false, true)) onEmbedError()
    }

    fun signalStarted() {
        // This may run more than once, which does no harm because it only sets the attempt's flag.
        onPlaybackStarted()
    }

    with(webView) {
        setBackgroundColor(android.graphics.Color.BLACK)
        setLayerType(View.LAYER_TYPE_HARDWARE, null)

        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Lets the embed start playing without a user touch.
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            allowFileAccess = false
            allowContentAccess = true
        }

        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        // Third-party cookies are accepted for this WebView so the embedded iframe can keep its
        // own cookies.
        cookies.setAcceptThirdPartyCookies(this, true)

        webChromeClient = object : WebChromeClient() {
            // Entering fullscreen counts as proof that playback started; the custom view itself is
            // never attached.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                DiagnosticLog.i("youtube", "onShowCustomView - playback started")
                signalStarted()
            }

            // Every console line is logged, and lines matching YoutubeEmbed's error check fail the
            // attempt. Returning true marks each message as handled.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                val msg = consoleMessage?.message().orEmpty()
                val source = consoleMessage?.sourceId().orEmpty()
                DiagnosticLog.i("youtube-console", "$source: $msg")
                if (YoutubeEmbed.isYoutubeErrorMessage(msg)) {
                    DiagnosticLog.w("youtube", "Console error detected: $msg")
                    signalError()
                }
                return true
            }
        }

        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                DiagnosticLog.i("youtube", "onPageFinished: $url")
                // Assume playback once the shell has loaded and no error arrived within 4 s.
                view?.postDelayed({
                    if (!errored.get()) {
                        DiagnosticLog.i("youtube", "Embed shell loaded - assuming playback OK")
                        signalStarted()
                    }
                }, 4000)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // Only main-frame failures count; failed subresources such as images or scripts
                // are ignored.
                if (request?.isForMainFrame == true) {
                    DiagnosticLog.w(
                        "youtube",
                        "onReceivedError: code=${error?.errorCode} desc=${error?.description} url=${request.url}",
                    )
                    signalError()
                }
            }

            @Suppress("DEPRECATION")
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?,
            ) {
                // Every call of this deprecated overload is treated as a failure, without checking
                // which frame failed.
                DiagnosticLog.w("youtube", "onReceivedError(legacy): $errorCode $description $failingUrl")
                signalError()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString().orEmpty()
                // Returning true cancels a navigation to a watch page and counts it as an embed
                // failure; any other navigation loads inside the WebView.
                val isWatchPage = url.contains("youtube.com/watch") || url.contains("youtu.be/")
                if (isWatchPage) {
                    DiagnosticLog.w("youtube", "Blocked navigation to watch URL: $url")
                    signalError()
                    return true
                }
                return false
            }
        }
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun WebSurface(prepared: PreparedContent, engine: PlaylistEngine, modifier: Modifier) {
    // webUrl wins over mediaUri. With neither present, the error surface is shown, no timer starts
    // and the engine is never called.
    val url = prepared.webUrl ?: prepared.mediaUri ?: run {
        ErrorSurface("URL no disponible", modifier)
        return
    }
    // The timer restarts whenever the URL or duration changes, with the same 1 s minimum as the
    // YouTube timer.
    LaunchedEffect(url, prepared.durationMs) {
        delay(prepared.durationMs.coerceAtLeast(1000))
        engine.onWebTimerFinished()
    }
    key(url) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    setBackgroundColor(android.graphics.Color.BLACK)
                    setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        mediaPlaybackRequiresUserGesture = false
                        mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    }
                    webChromeClient = WebChromeClient()
                    // The default clients keep link navigation inside this WebView rather than
                    // handing it to another app.
                    webViewClient = WebViewClient()
                    loadUrl(url)
                }
            },
            modifier = modifier
                .fillMaxSize()
                .background(Color.Black),
            update = { view ->
                if (view.url != url) {
                    // The page is reloaded only when the WebView's current URL differs from the
                    // requested one.
                    view.loadUrl(url)
                }
            },
            // The next web item gets a new WebView, so this one is destroyed when it leaves.
            onRelease = { it.destroy() },
        )
    }
}
