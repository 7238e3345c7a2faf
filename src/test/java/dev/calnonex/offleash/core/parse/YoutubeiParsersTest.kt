/*
 * Feeds YoutubeiParsers small hand-built renderer trees from the TestJson helpers and checks the
 * models they produce. Cases cover feed sections, home chips and search filters, continuation
 * tokens, album, playlist and artist pages, and mood categories. The fixtures hold only the
 * InnerTube keys each parser needs, so each test also fixes which paths the parser reads.
 */
package dev.calnonex.offleash.core.parse

import dev.calnonex.offleash.core.browse
import dev.calnonex.offleash.core.j
import dev.calnonex.offleash.core.model.AlbumSummary
import dev.calnonex.offleash.core.model.ArtistSummary
import dev.calnonex.offleash.core.model.FeedItem
import dev.calnonex.offleash.core.model.HomeChip
import dev.calnonex.offleash.core.model.MoodCategory
import dev.calnonex.offleash.core.model.PlaylistSummary
import dev.calnonex.offleash.core.model.SearchFilter
import dev.calnonex.offleash.core.model.Section
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.core.model.TrackContinuation
import dev.calnonex.offleash.core.runs
import dev.calnonex.offleash.core.thumbs
import dev.calnonex.offleash.core.trackRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class YoutubeiParsersTest {
    /**
     * Expected parse of rowA: artist id is UC plus the name, album id is MPREb plus the album, and
     * 3:25 becomes 205 seconds. The two trailing nulls are fields the row gives no data for.
     */
    private val songA = Track("vidA", "Song A", listOf("Ann"), "UCAnn", "Alb", "MPREbAlb", 205, null, null)
    /**
     * rowB has no album column, so the album title and id are null; 1:02 is 62 seconds.
     */
    private val songB = Track("vidB", "Song B", listOf("Bob"), "UCBob", null, null, 62, null, null)
    private val rowA = trackRow("vidA", "Song A", "Ann", "3:25", album = "Alb")
    private val rowB = trackRow("vidB", "Song B", "Bob", "1:02")

    /**
     * A two-row card with title runs, a subtitle given as raw runs JSON, and the click endpoint.
     */
    private fun twoRow(title: String, subtitle: String, endpoint: String) =
        "{'musicTwoRowItemRenderer':{'title':${runs(title)},'subtitle':$subtitle,'navigationEndpoint':$endpoint}}"

    /**
     * Wraps section contents in the single-column tabs path; extra is inserted right after the
     * contents array inside sectionListRenderer.
     */
    private fun sectionList(contents: String, extra: String = "") =
        "{'contents':{'singleColumnBrowseResultsRenderer':{'tabs':[{'tabRenderer':{'content':" +
            "{'sectionListRenderer':{'contents':[$contents]$extra}}}}]}}}"

    @Test
    fun sectionsReadCarouselsShelvesAndItemSectionsInOrder() {
        // Four blocks of three renderer kinds: a carousel titled through its header, a shelf with
        // its own title, and two item sections with no title.
        val root = j(sectionList(
            "{'musicCarouselShelfRenderer':{'header':{'musicCarouselShelfBasicHeaderRenderer':" +
                "{'title':${runs("For you")}}},'contents':[" +
                twoRow("Al", runs("Album", " • ", "Band", " • ", "2019"), browse("MPREb_1")) + "," +
                twoRow("Mix", runs("Playlist", " • ", "Someone", " • ", "1,025 songs"),
                    browse("VLPL1", "MUSIC_PAGE_TYPE_PLAYLIST")) + "]}}," +
                "{'musicShelfRenderer':{'title':${runs("Songs")},'contents':[$rowA]}}," +
                "{'itemSectionRenderer':{'contents':[" +
                twoRow("Art", runs("1M subscribers"), browse("UCart")) + "]}}," +
                "{'itemSectionRenderer':{'contents':[$rowB]}}",
        ))
        // Album subtitle Album • Band • 2019 gives artist Band and year 2019, and the playlist's
        // 1,025 songs becomes 1025. The two untitled item sections come back as one Section with a
        // null title, holding the artist card then songB in document order.
        assertEquals(
            listOf(
                Section("For you", listOf(
                    FeedItem.OfAlbum(AlbumSummary("MPREb_1", "Al", "Band", "2019", null)),
                    FeedItem.OfPlaylist(PlaylistSummary("VLPL1", "Mix", "Someone", 1025, null)),
                )),
                Section("Songs", listOf(FeedItem.OfTrack(songA))),
                Section(null, listOf(
                    FeedItem.OfArtist(ArtistSummary("UCart", "Art", null, "1M subscribers")),
                    FeedItem.OfTrack(songB),
                )),
            ),
            YoutubeiParsers.parseSections(root),
        )
    }

    @Test
    fun homeChipsAreDedupedByLabelAndNeedABrowseId() {
        // The label comes from text runs. endpoint is raw JSON spliced after it, and empty for a
        // chip with no command.
        fun chip(label: String, endpoint: String) =
            "{'chipCloudChipRenderer':{'text':${runs(label)}$endpoint}}"
        // drop(1) removes sectionList's opening brace, so its contents key joins this root object
        // beside header.
        val root = j("{'header':{'chipCloudRenderer':{'chips':[" +
            chip("Relax", ",'navigationEndpoint':{'browseEndpoint':{'browseId':'FEmusic_home','params':'p1'}}") + "," +
            chip("Relax", ",'navigationEndpoint':{'browseEndpoint':{'browseId':'FEmusic_home','params':'p2'}}") + "," +
            chip("Energize", ",'onSelectedCommand':{'browseEndpoint':{'browseId':'FEmusic_home','params':'p3'}}") + "," +
            chip("Bare", "") + "]}}," + sectionList("{'musicShelfRenderer':{'contents':[$rowA]}}").drop(1))
        val home = YoutubeiParsers.parseHome(root)
        // The second Relax is dropped though its params differ, and the first one wins.
        // onSelectedCommand is accepted as well as navigationEndpoint. Bare, having no browse
        // endpoint, is left out.
        assertEquals(listOf(HomeChip("Relax", "FEmusic_home", "p1"), HomeChip("Energize", "FEmusic_home", "p3")), home.chips)
        // An untitled musicShelfRenderer still yields a Section, with a null title.
        assertEquals(listOf(Section(null, listOf(FeedItem.OfTrack(songA)))), home.sections)
        // Search filters follow a different rule from home chips: a chip without an endpoint is
        // kept with null params, and the chips are found under an arbitrary key a.
        assertEquals(
            listOf(SearchFilter("Songs", "sp"), SearchFilter("Bare", null)),
            YoutubeiParsers.parseSearchFilters(j("{'a':[{'chipCloudChipRenderer':{'text':${runs("Songs")}," +
                "'navigationEndpoint':{'searchEndpoint':{'params':'sp'}}}},{'chipCloudChipRenderer':{'text':${runs("Bare")}}}]}")),
        )
    }

    @Test
    fun continuationTokenPrefersTheSectionListThenNextDataThenContinuationItems() {
        // Three token sources, chosen by priority rather than by their position in the tree.
        val item = "{'continuationItemRenderer':{'continuationEndpoint':{'continuationCommand':{'token':'ITEM'}}}}"
        val next = "{'nextContinuationData':{'continuation':'NEXT'}}"
        // With all three present, the sectionListRenderer's own continuation wins even though it
        // comes last.
        assertEquals("LIST", YoutubeiParsers.parseContinuationToken(j("{'x':[$item,$next," +
            "{'sectionListRenderer':{'continuations':[{'nextContinuationData':{'continuation':'LIST'}}]}}]}")))
        assertEquals("NEXT", YoutubeiParsers.parseContinuationToken(j("{'x':[$item,$next]}")))
        // An empty nextContinuationData token is skipped, so the continuationItemRenderer token is
        // used.
        assertEquals("ITEM", YoutubeiParsers.parseContinuationToken(j("{'x':[{'nextContinuationData':{'continuation':''}},$item]}")))
        // No source at all gives null, not an empty string.
        assertNull(YoutubeiParsers.parseContinuationToken(j("{'x':[]}")))
        // A playlist continuation reply yields its rows plus the next token, C2.
        assertEquals(
            TrackContinuation(listOf(songB), "C2"),
            YoutubeiParsers.parsePlaylistContinuation(j("{'continuationContents':{'musicPlaylistShelfContinuation':" +
                "{'contents':[$rowB],'continuations':[{'nextContinuationData':{'continuation':'C2'}}]}}}")),
        )
    }

    @Test
    fun albumAndPlaylistPagesReadTheirHeaderAndLargestTrackShelf() {
        // A responsive header with title, straplineTextOne as the artist, and subtitle Album •
        // 2021 for the year. It also has two thumbnails, a description shelf, and a facepile whose
        // text becomes the playlist author.
        val header = "{'musicResponsiveHeaderRenderer':{'title':${runs("Alb")},'straplineTextOne':${runs("Band")}," +
            "'subtitle':${runs("Album", " • ", "2021")},'thumbnail':${thumbs(100, 900)}," +
            "'description':{'musicDescriptionShelfRenderer':{'description':${runs("About it")}}}," +
            "'facepile':{'avatarStackViewModel':{'text':{'content':'Owner'}}}}}"
        // The header sits in the tabs column and the tracks in secondaryContents: a one-row
        // musicShelfRenderer, then a two-row musicPlaylistShelfRenderer. The continuation item
        // sits under the unrelated key x.
        val root = j("{'contents':{'twoColumnBrowseResultsRenderer':{'tabs':[{'tabRenderer':{'content':" +
            "{'sectionListRenderer':{'contents':[$header]}}}}],'secondaryContents':{'sectionListRenderer':" +
            "{'contents':[{'musicShelfRenderer':{'contents':[$rowA]}},{'musicPlaylistShelfRenderer':" +
            "{'contents':[$rowA,$rowB]}}]}}}},'x':{'continuationItemRenderer':{'continuationEndpoint':" +
            "{'continuationCommand':{'token':'MORE'}}}}}")
        val album = YoutubeiParsers.parseAlbum(root, "MPREbX")
        // The browse id passed in is kept as given, and the 900-wide thumbnail is chosen over the
        // 100-wide one.
        assertEquals(AlbumSummary("MPREbX", "Alb", "Band", "2021", "w900"), album.album)
        assertEquals("About it", album.description)
        // Tracks come from the two-row shelf, the larger one, not from the first shelf.
        assertEquals(listOf(songA, songB), album.tracks)
        // Parsed as a playlist, the same tree takes its author from the facepile and its
        // continuation MORE from the x item.
        val playlist = YoutubeiParsers.parsePlaylist(root, "VLPL")
        assertEquals(listOf("Alb", "Owner", "w900", "MORE"),
            listOf(playlist.title, playlist.author, playlist.thumbnailUrl, playlist.continuation))
        assertEquals(listOf(songA, songB), playlist.tracks)
    }

    @Test
    fun artistPageReadsTheImmersiveHeaderAndItsSections() {
        // The artist name and image come from musicImmersiveHeaderRenderer. drop(1) again merges
        // the section list into the root object.
        val page = YoutubeiParsers.parseArtist(j("{'header':{'musicImmersiveHeaderRenderer':{'title':${runs("Ann")}," +
            "'thumbnail':${thumbs(60, 1200)}}}," + sectionList("{'musicShelfRenderer':{'title':${runs("Top songs")}," +
            "'contents':[$rowA]}}").drop(1)))
        assertEquals("Ann", page.name)
        // The widest thumbnail wins: 1200 over 60.
        assertEquals("w1200", page.thumbnailUrl)
        assertEquals(listOf(Section("Top songs", listOf(FeedItem.OfTrack(songA)))), page.sections)
    }

    @Test
    fun moodsNeedParamsAndDefaultTheirBrowseId() {
        fun button(title: String, endpoint: String) =
            "{'musicNavigationButtonRenderer':{'buttonText':${runs(title)},'clickCommand':{'browseEndpoint':$endpoint}}}"
        // Three buttons: a full endpoint, params only, and browseId only.
        val moods = YoutubeiParsers.parseMoods(j("{'g':[" + button("Chill", "{'browseId':'FEx','params':'pc'}") + "," +
            button("Pop", "{'params':'pp'}") + "," + button("None", "{'browseId':'FEy'}") + "]}"))
        // None lacks params and is dropped. Pop, with params but no browseId, is kept and gets the
        // default browse id.
        assertEquals(listOf(MoodCategory("Chill", "pc", "FEx"), MoodCategory("Pop", "pp")), moods)
        // The default browse id, used when the button's endpoint has none.
        assertEquals("FEmusic_moods_and_genres_category", moods[1].browseId)
    }
}
