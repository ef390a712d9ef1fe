package com.symerex.app

/**
 * Demo catalog of four live channels and one movie, all playing the same public HLS stream.
 */
private fun demoState(): OceanState {
    val channels = listOf(
        Media("demo:1", "Océano", "Demostración", MediaKind.LIVE, playback = "https://storage.googleapis.com/shaka-demo-assets/angel-one-hls/hls.m3u8"),
        Media("demo:2", "Horizonte", "Entretenimiento", MediaKind.LIVE, playback = "https://storage.googleapis.com/shaka-demo-assets/angel-one-hls/hls.m3u8"),
        Media("demo:3", "Costa Noticias", "Noticias", MediaKind.LIVE, playback = "https://storage.googleapis.com/shaka-demo-assets/angel-one-hls/hls.m3u8"),
        Media("demo:4", "Pacífico Deportes", "Deportes", MediaKind.LIVE, playback = "https://storage.googleapis.com/shaka-demo-assets/angel-one-hls/hls.m3u8"),
    )
    val movie = Media(
        id = "demo:movie",
        name = "Angel One",
        category = "Demostración",
        kind = MediaKind.MOVIE,
        playback = "https://storage.googleapis.com/shaka-demo-assets/angel-one-hls/hls.m3u8",
        overview = "Una muestra de vídeo para comprobar la ficha, la sinopsis y los controles de reproducción.",
        poster = null,
    )
    // The first channel starts selected, so channels must stay non-empty because first() throws on
    // an empty list.
    return OceanState(
        catalog = Catalog(channels + movie),
        loading = false,
        selectedId = channels.first().id,
        demo = true,
    )
}
