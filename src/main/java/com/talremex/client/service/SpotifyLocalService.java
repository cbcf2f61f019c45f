/*
 * Tracks whatever Spotify is playing on Windows and drives it from the game client, by running
 * PowerShell scripts that reach the system media session through the Windows Runtime. A single
 * background executor runs the status fetch, which writes one separator-delimited line to a temp
 * file; the fetch parses that line into the shared volatile state (current song, playing and
 * paused flags, account name) and notifies RadioHudOverlay and SongHistory. New songs queue an
 * iTunes search on the same executor to attach album art. Play/pause, skip and seek each start
 * their own thread and PowerShell process, then shorten the poll interval so the HUD picks up the
 * real result quickly. start must run before tick or fetchNow have anything to work with.
 */
package com.talremex.client.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talremex.TalreMexRadioMod;
import com.talremex.client.I18n;
import com.talremex.client.hud.RadioHudOverlay;
import com.talremex.client.model.SongInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Spotify integration via Windows Runtime Media Transport Controls.
 * - Polls system media sessions every 3 seconds
 * - Fetches album art from iTunes Search API
 * - Adds new songs to the song history
 * - Provides play/pause/skip/previous control methods
 * - Detects Spotify ad breaks and shows a special state
 */
public class SpotifyLocalService {

    /**
     * Normal gap between the start of one finished fetch and the next one, as measured by tick
     * against lastFetchTime.
     */
    private static final long POLL_MS = 3000; // 3s
    private static final long POLL_FAST_MS = 500; // 0.5s — after control action
    /**
     * Wall-clock deadline in milliseconds; while now is below it tick uses POLL_FAST_MS. For
     * example, skipNext at t=0 sets it to 5000, so up to 5000 ms fetches may start every 500 ms,
     * limited by how long each PowerShell run takes.
     */
    private volatile long fastPollUntil = 0; // fast-poll until this timestamp
    /**
     * One daemon thread shared by status fetches and iTunes lookups, so these tasks run strictly
     * one after another and never keep the JVM alive on exit.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "TalreMexRadio-SpotifyLocal"); t.setDaemon(true); return t;
    });
    /**
     * Shared client for the iTunes requests; the 5 s connect timeout is separate from the 8 s
     * per-request timeout set in fetchAlbumArt.
     */
    private static final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Eagerly created singleton; the constructor is private, so getInstance is the only way in.
     */
    private static final SpotifyLocalService INSTANCE = new SpotifyLocalService();

    /**
     * Replaced as a whole on song or ad changes, and mutated in place for progress, from the
     * executor thread, control threads and callers of seekTo or togglePlayPause.
     */
    private volatile SongInfo currentSong = null;
    private volatile boolean running = false;
    private volatile boolean spotifyPlaying = false;
    private volatile boolean spotifyPaused = false;
    /**
     * Set when a fetch ends, on every exit path; tick compares it with the poll interval, and
     * runControlAsync sets it to 0 to force an immediate fetch.
     */
    private volatile long lastFetchTime = 0;

    /**
     * Gate that keeps at most one status fetch submitted or running at a time; every exit path of
     * the fetch task must clear it, or tick would never fetch again.
     */
    private final AtomicBoolean fetchInProgress = new AtomicBoolean(false);
    /**
     * All three paths are set by start and nulled by stop; a fetch that finds the script or output
     * path null only records the time and clears the gate.
     */
    private volatile Path scriptDir = null; // dir for fetch.ps1 and out.txt
    private volatile Path fetchScript = null;
    private volatile Path outFile = null;

    /**
     * Together with lastArtFetchTime, stops the same artist and title query from being sent to
     * iTunes again within ART_FETCH_COOLDOWN_MS.
     */
    private volatile String lastArtQuery = "";
    private volatile long lastArtFetchTime = 0;
    private static final long ART_FETCH_COOLDOWN_MS = 8000; // 8s cooldown for iTunes

    // Track last known playback state for play/pause transitions
    private volatile boolean lastPlayingState = false;

    // Spotify account name from GlobalSystemMediaTransportControls
    private volatile String accountName = "";

    // ── PowerShell fetch script ──────────────────────────────────────────────
    private static final String FETCH_SCRIPT =
            "Add-Type -AssemblyName System.Runtime.WindowsRuntime\n" +
                    "[Console]::OutputEncoding = [System.Text.Encoding]::UTF8\n" +
                    "function Get-AR($ao, $rt) {\n" +
                    "  $m = [System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object { $_.Name -eq 'AsTask' -and $_.IsGenericMethod -and $_.GetParameters().Count -eq 1 -and $_.GetParameters()[0].ParameterType.Name -like 'IAsyncOperation*' } | Select-Object -First 1\n" +
                    "  if ($m) { $g = $m.MakeGenericMethod($rt); $t = $g.Invoke($null, @($ao)); return $t.GetAwaiter().GetResult() }\n"
                    +
                    "  return $null\n" +
                    "}\n" +
                    "try {\n" +
                    "  $t = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager,Windows.Media.Control,ContentType=WindowsRuntime]\n"
                    +
                    "  $mgr = Get-AR ($t::RequestAsync()) $t\n" +
                    "  if (-not $mgr) { exit }\n" +
                    "  $sessions = $mgr.GetSessions()\n" +
                    "  $s = $null\n" +
                    "  foreach ($ses in $sessions) {\n" +
                    "    if ($ses.SourceAppUserModelId -like '*Spotify*') { $s = $ses; break }\n" +
                    "  }\n" +
                    "  if (-not $s) { exit }\n" +
                    "  $appId = $s.SourceAppUserModelId\n" +
                    "  $mt = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionMediaProperties,Windows.Media.Control,ContentType=WindowsRuntime]\n"
                    +
                    "  $p = Get-AR ($s.TryGetMediaPropertiesAsync()) $mt\n" +
                    "  if (-not $p) { exit }\n" +
                    "  $st = [int]$s.GetPlaybackInfo().PlaybackStatus\n" +
                    "  $tl = $s.GetTimelineProperties()\n" +
                    "  $pos = [math]::Round($tl.Position.TotalSeconds)\n" +
                    "  $dur = [math]::Round($tl.EndTime.TotalSeconds)\n" +
                    "  $isAd = 0\n" +
                    "  if ($p.Artist -eq '' -and $p.AlbumTitle -eq '') { $isAd = 1 }\n" +
                    "  $accountName = ''\n" +
                    "  try { $accountName = $p.AlbumArtist } catch {}\n" +
                    "  $out = $p.Title + [char]0x1F + $p.Artist + [char]0x1F + $p.AlbumTitle + [char]0x1F + $st + [char]0x1F + $pos + [char]0x1F + $dur + [char]0x1F + $isAd + [char]0x1F + $accountName\n"
                    +
                    "  Set-Content -Path '___OUTFILE___' -Value $out -Encoding UTF8\n" +
                    "} catch {}";

    // ── Control script template (for play/pause/skip) ──────────────────────────
    private static String controlScript(String action) {
        // The action text is spliced in verbatim as a member call on the session, so callers pass
        // a full method call such as TryTogglePlayPauseAsync(). The returned WinRT operation is
        // bound to the Boolean AsTask overload and awaited, so the process only exits once the
        // media session has answered; the result is discarded.
        return "Add-Type -AssemblyName System.Runtime.WindowsRuntime\n" +
                "try {\n" +
                "  $t = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager,Windows.Media.Control,ContentType=WindowsRuntime]\n"
                +
                "  $asTask = [System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object { $_.Name -eq 'AsTask' -and $_.IsGenericMethod -and $_.GetParameters().Count -eq 1 -and $_.GetParameters()[0].ParameterType.Name -like 'IAsyncOperation*' } | Select-Object -First 1\n"
                +
                "  $g = $asTask.MakeGenericMethod($t); $mgr = $g.Invoke($null, @($t::RequestAsync())).GetAwaiter().GetResult()\n"
                +
                "  if (-not $mgr) { exit }\n" +
                "  $sessions = $mgr.GetSessions()\n" +
                "  $s = $null\n" +
                "  foreach ($ses in $sessions) {\n" +
                "    if ($ses.SourceAppUserModelId -like '*Spotify*') { $s = $ses; break }\n" +
                "  }\n" +
                "  if (-not $s) { exit }\n" +
                "  $asyncResult = $s." + action + "\n" +
                "  $asTaskBool = $asTask.MakeGenericMethod([System.Boolean])\n" +
                "  $asTaskBool.Invoke($null, @($asyncResult)).GetAwaiter().GetResult() | Out-Null\n" +
                "} catch {}\n";
    }

    // ─────────────────────────────────────────────────────────────────────────
    public static SpotifyLocalService getInstance() {
        return INSTANCE;
    }

    /**
     * Private so that INSTANCE is the only instance sharing the static executor.
     */
    private SpotifyLocalService() {
    }

    // ─────────────────────────────────────────────────────────────────────────
    // START
    // ─────────────────────────────────────────────────────────────────────────
    public void start() {
        // A second start while running does nothing, so the temp directory is created only once
        // per start/stop cycle.
        if (running)
            return;
        // Playback flags are cleared so that the first fetch reports any play state as a change
        // against a clean baseline.
        running = true;
        spotifyPlaying = false;
        spotifyPaused = false;
        lastPlayingState = false;

        try {
            // Use a temp directory for the script and its output file
            scriptDir = Files.createTempDirectory("talremex-sp-");
            // The output file is not created here; the script writes it with Set-Content and the
            // fetch deletes it before each run.
            outFile = scriptDir.resolve("out.txt");
            fetchScript = scriptDir.resolve("fetch.ps1");

            // Inline the out file path into the script.
            // Single-quoted PowerShell string: embedded single quotes are doubled.
            String script = FETCH_SCRIPT.replace("___OUTFILE___",
                    outFile.toAbsolutePath().toString().replace("\\", "\\\\").replace("'", "''"));
            // The script text is written once per start and rerun by every fetch; the output path
            // was inlined just above, so the script has no parameters.
            Files.writeString(fetchScript, script, StandardCharsets.UTF_8);
            // deleteOnExit covers a JVM exit without stop; the directory is registered last, so
            // the JVM removes it after the two files it contains.
            fetchScript.toFile().deleteOnExit();
            outFile.toFile().deleteOnExit();
            scriptDir.toFile().deleteOnExit();
        } catch (Exception e) {
            // Failure is only logged and start still goes on. If the paths stayed null, fetches
            // just record the time; if the script file is missing, PowerShell writes no output and
            // the fetch takes the no-song path.
            TalreMexRadioMod.LOGGER.warn("[SpotifyLocal] Script create failed: {}", e.getMessage());
        }

        // Runs an immediate fetch so the HUD does not wait a full POLL_MS interval for the first
        // status.
        fetchNow();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // STOP
    // ─────────────────────────────────────────────────────────────────────────
    public void stop() {
        // A fetch still waiting on PowerShell checks running before it touches song state, so
        // clearing this first keeps a late result from bringing currentSong back.
        running = false;
        currentSong = null;
        spotifyPlaying = false;
        spotifyPaused = false;
        lastArtQuery = "";
        lastArtFetchTime = 0;
        // Files are deleted before the directory because Files.deleteIfExists cannot remove a
        // directory that is not empty; any failure here is ignored and the paths are still nulled.
        try {
            if (fetchScript != null)
                Files.deleteIfExists(fetchScript);
            if (outFile != null)
                Files.deleteIfExists(outFile);
            if (scriptDir != null)
                Files.deleteIfExists(scriptDir);
        } catch (Exception ignored) {
        }
        // Nulling the paths makes later fetch tasks stop early at their null check until start
        // runs again.
        fetchScript = null;
        outFile = null;
        scriptDir = null;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // TICK
    // ─────────────────────────────────────────────────────────────────────────
    /**
     * Dispatches fetchNow() if the poll interval has elapsed
     * and no fetch is currently in progress. The heavy PowerShell work is
     * offloaded to a background thread by fetchNow(), so this method is cheap
     * on every call except when it fires.
     */
    public void tick() {
        // The fetchInProgress check below keeps calls that arrive while a fetch is queued or
        // running from doing anything else.
        if (!running)
            return;
        // Use fast poll (0.5s) after a control action, then normal (3s)
        long interval = System.currentTimeMillis() < fastPollUntil ? POLL_FAST_MS : POLL_MS;
        // Example: with lastFetchTime at 10000 and no fast-poll window, a call at 12999 does
        // nothing and one at 13000 starts a fetch.
        if (!fetchInProgress.get() && System.currentTimeMillis() - lastFetchTime >= interval) {
            fetchNow();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // FETCH
    // ─────────────────────────────────────────────────────────────────────────
    public void fetchNow() {
        // compareAndSet lets only one caller win; a losing caller returns without queuing, since
        // the running fetch will refresh the state anyway.
        if (!fetchInProgress.compareAndSet(false, true))
            return; // already in progress

        // Runs on the shared single-thread executor, so a fetch submitted while an iTunes lookup
        // is running waits behind it.
        executor.submit(() -> {
            try {
                // start could not create the files; the time is still recorded so tick waits a
                // full interval before trying again.
                if (fetchScript == null || outFile == null) {
                    lastFetchTime = System.currentTimeMillis();
                    fetchInProgress.set(false);
                    return;
                }

                // Remove stale output so we only read fresh data
                Files.deleteIfExists(outFile);

                // -File runs the script from disk; -NoProfile skips user profiles and
                // -NonInteractive stops prompts; -ExecutionPolicy Bypass lets the unsigned temp
                // script run.
                ProcessBuilder pb = new ProcessBuilder(
                        "powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
                        "-File", fetchScript.toAbsolutePath().toString());
                // stderr is merged into stdout so that one drain thread can empty both pipes.
                pb.redirectErrorStream(true);
                Process proc = pb.start();
                // Closing stdin gives the child end of input right away instead of an open pipe.
                proc.getOutputStream().close();
                // Drain output in background so the pipe buffer can't fill up
                new Thread(() -> {
                    // The reader is closed at the end, so the pipe is released with the process.
                    try (BufferedReader r = new BufferedReader(
                                new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
                        while (r.readLine() != null) {
                        }
                    } catch (Exception ignored) {
                    }
                }, "SpotifyPS-Drain").start();
                // After 8 seconds the process is killed; the output file is still checked, and a
                // missing file is treated as no song.
                boolean done = proc.waitFor(8, TimeUnit.SECONDS);
                if (!done)
                    proc.destroyForcibly();

                // Read result fresh from file
                if (!Files.exists(outFile) || Files.size(outFile) == 0) {
                    // handleNoSong records the fetch time and clears the gate itself, because this
                    // return skips the reset at the end of the task.
                    handleNoSong();
                    return;
                }
                // trim drops the line break Set-Content adds after the value.
                String content = Files.readString(outFile, StandardCharsets.UTF_8).trim();
                if (content.isEmpty()) {
                    handleNoSong();
                    return;
                }

                // Format: title\x1Fartist\x1Falbum\x1Fstatus\x1Fpos\x1Fdur\x1FisAd\x1FaccountName
                String sep = "\u001F";
                // Limit -1 keeps trailing empty fields, so a line that ends in an empty account
                // name still splits into eight parts. Example: Song, Artist, Album, 4, 65, 210, 0
                // and an empty field gives status 4 (playing), position 65 s and duration 210 s.
                String[] parts = content.split(sep, -1);
                String title = parts.length > 0 ? parts[0].trim() : "";
                String artist = parts.length > 1 ? parts[1].trim() : "";
                String album = parts.length > 2 ? parts[2].trim() : "";
                // Any missing or non-numeric field becomes 0, which counts as neither playing nor
                // paused.
                int status = parts.length > 3 ? parseIntSafe(parts[3]) : 0;
                int pos = parts.length > 4 ? parseIntSafe(parts[4]) : 0;
                int dur = parts.length > 5 ? parseIntSafe(parts[5]) : 0;
                // Only the exact value 1 marks an ad; the script writes 0 or 1.
                boolean isAd = parts.length > 6 && parseIntSafe(parts[6]) == 1;
                // The script fills this from the session's AlbumArtist property.
                String accName = parts.length > 7 ? parts[7].trim() : "";

                // Bail before mutating song state if stop() was called while we were
                // waiting on PowerShell
                if (!running) {
                    lastFetchTime = System.currentTimeMillis();
                    fetchInProgress.set(false);
                    return;
                }

                // Update playback state (Spotify = 4 playing, 5 paused)
                spotifyPlaying = (status == 4);
                // Any other status, such as stopped, leaves both flags false.
                spotifyPaused = (status == 5);

                // Ad detection — the script flags an ad when artist and album are both empty
                if (isAd || title.isEmpty()) {
                    // The ad entry uses the localized label, zero duration and the reported
                    // position, and it is kept out of SongHistory.
                    if (isAd) {
                        SongInfo adSong = SongInfo.fromSpotifyLocal(
                                I18n.t("radio.spotify_ad"), "", "", 0, pos);
                        adSong.setAdBreak(true);
                        // The HUD is told only on the switch into an ad, not on every poll during
                        // the same ad break.
                        boolean changed = currentSong == null || !currentSong.isAdBreak();
                        currentSong = adSong;
                        if (changed) {
                            RadioHudOverlay.onPlayStateChanged();
                        }
                    } else {
                        handleNoSong();
                    }
                    lastFetchTime = System.currentTimeMillis();
                    fetchInProgress.set(false);
                    return;
                }

                // Update account name
                if (!accName.isEmpty())
                    accountName = accName;

                // A song counts as new if there was none, the last one was an ad, or its title,
                // artist or album differs; position changes alone never create a new entry.
                boolean songChanged = currentSong == null || currentSong.isAdBreak() ||
                        !title.equals(currentSong.getTitle()) ||
                        !artist.equals(currentSong.getArtist()) ||
                        !album.equals(currentSong.getAlbum());

                // Detect play/pause transition
                boolean playStateChanged = (spotifyPlaying != lastPlayingState);
                // Updated on every song fetch so that the next poll compares against the latest
                // state.
                lastPlayingState = spotifyPlaying;

                // A new SongInfo is created from the fetched fields, added to SongHistory, and the
                // HUD is notified before the art lookup, which only completes later on the
                // executor.
                if (songChanged) {
                    SongInfo song = SongInfo.fromSpotifyLocal(title, artist, album, dur, pos);
                    song.setProgressPaused(spotifyPaused);
                    currentSong = song;
                    SongHistory.add(song);

                    // Trigger HUD animation instantly
                    RadioHudOverlay.onSongChanged();

                    // Only queued here; it cannot run until this fetch task returns because the
                    // executor has a single thread.
                    fetchAlbumArt(title, artist, album);
                } else {
                    // Same song — update progress, skip history
                    if (currentSong != null) {
                        // Progress is re-based on every poll; the timestamp in seconds lets the
                        // HUD advance the time between polls unless progress is paused.
                        currentSong.setPlayed(pos);
                        currentSong.setProgressPaused(spotifyPaused);
                        currentSong.setLastUpdateTime(System.currentTimeMillis() / 1000);
                    }
                    // Play/pause transition — just reset bounce animation
                    if (playStateChanged) {
                        // A change between playing and not playing on the same song only restarts
                        // the animation, without a new history entry.
                        RadioHudOverlay.onPlayStateChanged();
                    }
                }

            } catch (Exception e) {
                TalreMexRadioMod.LOGGER.debug("[SpotifyLocal] Fetch failed: {}", e.getMessage());
            }
            // Reached after success and after any caught exception, so a failed run still clears
            // the gate and waits a full interval.
            lastFetchTime = System.currentTimeMillis();
            fetchInProgress.set(false);
        });
    }

    /**
     * Called from the fetch task, where it also ends the fetch by setting lastFetchTime and
     * clearing the gate; callers return straight after it.
     */
    private void handleNoSong() {
        // Read before clearing, so the HUD is notified once when playback goes away and not on
        // each later empty poll.
        boolean wasPlaying = spotifyPlaying;
        spotifyPlaying = false;
        spotifyPaused = false;
        // lastPlayingState is reset too, so when the song returns as playing it is reported as a
        // play-state change.
        if (currentSong != null || wasPlaying) {
            currentSong = null;
            lastPlayingState = false;
            RadioHudOverlay.onPlayStateChanged();
        }
        lastFetchTime = System.currentTimeMillis();
        fetchInProgress.set(false);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // ALBUM ART — iTunes Search API
    // ─────────────────────────────────────────────────────────────────────────
    private void fetchAlbumArt(String title, String artist, String album) {
        // Album is not part of the query; an empty artist still leaves the title to search on.
        String query = (artist + " " + title).trim();
        if (query.isEmpty())
            return;

        // Cooldown: don't re-fetch art too frequently for the same query
        if (System.currentTimeMillis() - lastArtFetchTime < ART_FETCH_COOLDOWN_MS &&
                query.equals(lastArtQuery)) {
            // Only a repeat of the same query within 8 seconds is skipped; a different query
            // always starts a lookup and restarts the cooldown.
            return;
        }
        lastArtQuery = query;
        lastArtFetchTime = System.currentTimeMillis();

        // Runs on the shared executor after the fetch that queued it; the cooldown fields were set
        // above on the fetch thread before submission.
        executor.submit(() -> {
            try {
                // Form encoding turns spaces into plus signs, which the query string of the search
                // accepts.
                String encoded = URLEncoder.encode(query, "UTF-8");
                // iTunes search: up to 5 results
                String url = "https://itunes.apple.com/search" +
                        "?term=" + encoded + "&entity=song&limit=5";
                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(Duration.ofSeconds(8))
                        .header("Accept", "application/json")
                        .header("User-Agent", "TalreMexRadio/1.0")
                        .GET().build();
                // Anything other than HTTP 200 is dropped silently, and so is a body without a
                // results array or with an empty one.
                HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() != 200)
                    return;

                JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                if (!json.has("results"))
                    return;
                JsonArray results = json.getAsJsonArray("results");
                if (results.isEmpty())
                    return;

                // Pick the first result whose track or artist name matches,
                // fall back to the first result with artwork
                String artUrl = null;
                // The first result whose track name or artist name equals the fetched title or
                // artist, ignoring case, and that has artworkUrl100 wins. Results without artwork
                // are skipped, so a later matching result can still win.
                for (int i = 0; i < results.size(); i++) {
                    JsonObject track = results.get(i).getAsJsonObject();
                    String trackName = track.has("trackName") ? track.get("trackName").getAsString() : "";
                    String artistName = track.has("artistName") ? track.get("artistName").getAsString() : "";
                    if ((trackName.equalsIgnoreCase(title) && artistName.equalsIgnoreCase(artist)) ||
                            trackName.equalsIgnoreCase(title) ||
                            artistName.equalsIgnoreCase(artist)) {
                        if (track.has("artworkUrl100")) {
                            artUrl = track.get("artworkUrl100").getAsString();
                            // Swaps the size text in the artwork URL for a larger size; a URL
                            // without 100x100 is kept as it is.
                            artUrl = artUrl.replace("100x100", "300x300");
                            break;
                        }
                    }
                }
                // No match with artwork: take the first result that has any artwork, so a search
                // with at least one artwork result always yields a URL.
                if (artUrl == null) {
                    // Fall back to first result
                    for (int i = 0; i < results.size(); i++) {
                        JsonObject track = results.get(i).getAsJsonObject();
                        if (track.has("artworkUrl100")) {
                            artUrl = track.get("artworkUrl100").getAsString();
                            artUrl = artUrl.replace("100x100", "300x300");
                            break;
                        }
                    }
                }

                // The song may have changed while the request ran. Art is applied when the title
                // still matches, when an ad is showing, or when the current song has no art yet;
                // otherwise a late result is dropped.
                if (artUrl != null && currentSong != null &&
                        (title.equals(currentSong.getTitle()) || currentSong.isAdBreak() ||
                                currentSong.getAlbumArtFilename() == null ||
                                currentSong.getAlbumArtFilename().isEmpty())) {
                    currentSong.setAlbumArtFilename(artUrl);
                    // The art manager and the HUD are both told again, so the new URL is loaded
                    // and shown without waiting for another song change.
                    AlbumArtManager.getInstance().onSongChanged(currentSong);
                    RadioHudOverlay.onSongChanged(); // re-trigger to apply new art
                    TalreMexRadioMod.LOGGER.info("[SpotifyLocal] Art URL: {}", artUrl);
                }
            } catch (Exception e) {
                TalreMexRadioMod.LOGGER.debug("[SpotifyLocal] iTunes art fetch failed: {}", e.getMessage());
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // PLAYBACK CONTROLS
    // ─────────────────────────────────────────────────────────────────────────

    public void togglePlayPause() {
        // Optimistic HUD update
        if (spotifyPlaying) {
            // Optimistic flip for the HUD; if neither flag is set (for example status 0), the
            // flags are left alone but the command is still sent.
            spotifyPlaying = false;
            spotifyPaused = true;
        } else if (spotifyPaused) {
            spotifyPlaying = true;
            spotifyPaused = false;
        }
        // Keeps the HUD progress frozen or running to match the flipped state until the next fetch
        // confirms it.
        if (currentSong != null) {
            currentSong.setProgressPaused(spotifyPaused);
        }
        RadioHudOverlay.onPlayStateChanged();
        // Gives five seconds of 0.5 s polling, enough for several fetches to catch the real state.
        fastPollUntil = System.currentTimeMillis() + 5000;

        runControlAsync("TryTogglePlayPauseAsync()");
    }

    /**
     * No optimistic update, since the next track is only known after a fetch; the fast-poll window
     * brings it in.
     */
    public void skipNext() {
        fastPollUntil = System.currentTimeMillis() + 5000;
        runControlAsync("TrySkipNextAsync()");
    }

    public void skipPrevious() {
        fastPollUntil = System.currentTimeMillis() + 5000;
        runControlAsync("TrySkipPreviousAsync()");
    }

    // ─────────────────────────────────────────────────────────────────────────
    // SEEK — Set playback position via Windows Runtime TryChangePlaybackPositionAsync
    // ─────────────────────────────────────────────────────────────────────────
    public void seekTo(long positionMs) {
        // Without a song there is nothing to update and no seek is sent.
        if (currentSong == null)
            return;
        // Optimistic HUD update
        if (currentSong != null) {
            // Whole seconds only: positionMs 95500 shows as 95 s until the next fetch.
            currentSong.setPlayed((int) (positionMs / 1000));
            currentSong.setLastUpdateTime(System.currentTimeMillis() / 1000);
            // Ensure freeze mode is active so HUD doesn't auto-inflate progress
            if (spotifyPaused) {
                currentSong.setProgressPaused(true);
            }
        }
        RadioHudOverlay.onPlayStateChanged();
        // Fast poll to pick up the new position
        fastPollUntil = System.currentTimeMillis() + 3000;

        // Each seek gets its own thread and process, outside the executor, so it does not wait
        // behind fetches or art lookups.
        new Thread(() -> {
            Path seekScript = null;
            try {
                // The target is inlined as a number. TimeSpan ticks are 100 ns, so 95500 ms
                // becomes 955000000 ticks, which is what TryChangePlaybackPositionAsync receives.
                String ps = "Add-Type -AssemblyName System.Runtime.WindowsRuntime\n" +
                        "try {\n" +
                        "  $t = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager,Windows.Media.Control,ContentType=WindowsRuntime]\n"
                        +
                        "  $asTask = [System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object { $_.Name -eq 'AsTask' -and $_.IsGenericMethod -and $_.GetParameters().Count -eq 1 -and $_.GetParameters()[0].ParameterType.Name -like 'IAsyncOperation*' } | Select-Object -First 1\n"
                        +
                        "  $g = $asTask.MakeGenericMethod($t); $mgr = $g.Invoke($null, @($t::RequestAsync())).GetAwaiter().GetResult()\n"
                        +
                        "  if (-not $mgr) { exit }\n" +
                        "  $sessions = $mgr.GetSessions()\n" +
                        "  $s = $null\n" +
                        "  foreach ($ses in $sessions) {\n" +
                        "    if ($ses.SourceAppUserModelId -like '*Spotify*') { $s = $ses; break }\n" +
                        "  }\n" +
                        "  if (-not $s) { exit }\n" +
                        "  $ts = [TimeSpan]::FromMilliseconds(" + positionMs + ")\n" +
                        "  $asyncResult = $s.TryChangePlaybackPositionAsync($ts.Ticks)\n" +
                        "  $asTaskBool = $asTask.MakeGenericMethod([System.Boolean])\n" +
                        "  $asTaskBool.Invoke($null, @($asyncResult)).GetAwaiter().GetResult() | Out-Null\n" +
                        "} catch {}\n";

                // A new uniquely named file per seek, so seeks close together do not overwrite
                // each other's script.
                seekScript = Files.createTempFile("talremex-seek-", ".ps1");
                Files.writeString(seekScript, ps, StandardCharsets.UTF_8);
                seekScript.toFile().deleteOnExit();

                ProcessBuilder pb = new ProcessBuilder(
                        "powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
                        "-File", seekScript.toAbsolutePath().toString());
                pb.redirectErrorStream(true);
                Process proc = pb.start();
                proc.getOutputStream().close();
                // Drain output in background — prevents deadlock
                new Thread(() -> {
                    // Output is only drained and thrown away, so the default charset makes no
                    // difference here.
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                        while (r.readLine() != null) {
                        }
                    } catch (Exception ignored) {
                    }
                }, "SpotifyPS-Drain").start();
                // The process is ended after at most 5 seconds whether it finished or not; the
                // finally block then removes the script.
                proc.waitFor(5, TimeUnit.SECONDS);
                proc.destroyForcibly();
            } catch (Exception e) {
                TalreMexRadioMod.LOGGER.debug("[SpotifyLocal] Seek failed: {}", e.getMessage());
            } finally {
                try {
                    if (seekScript != null)
                        Files.deleteIfExists(seekScript);
                } catch (Exception ignored) {
                }
            }
        }, "SpotifyPS-Seek").start();
    }

    /**
     * Writes the control script to a new temp file, runs it on its own thread with the same
     * PowerShell flags as the fetch, and deletes the file in finally.
     */
    private void runControlAsync(String action) {
        new Thread(() -> {
            // Must null-initialize: Java requires definite assignment before finally
            Path ctrlScript = null;
            try {
                // Write the script to a temp file and run it with -File
                ctrlScript = Files.createTempFile("talremex-ctrl-", ".ps1");
                // Each call gets its own file from createTempFile, so togglePlayPause and skipNext
                // in quick succession each run their own script.
                Files.writeString(ctrlScript, controlScript(action), StandardCharsets.UTF_8);
                ctrlScript.toFile().deleteOnExit();

                ProcessBuilder pb = new ProcessBuilder(
                        "powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
                        "-File", ctrlScript.toAbsolutePath().toString());
                pb.redirectErrorStream(true);
                Process proc = pb.start();
                proc.getOutputStream().close();
                // Drain background
                new Thread(() -> {
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                        while (r.readLine() != null) {
                        }
                    } catch (Exception ignored) {
                    }
                }, "SpotifyPS-Drain").start();
                // Waits up to 5 seconds for the session to answer before ending the process.
                proc.waitFor(5, TimeUnit.SECONDS);
                proc.destroyForcibly();

                // Fast re-fetch to update HUD with actual Spotify state
                lastFetchTime = 0;
                // With lastFetchTime at 0 and the gate cleared, the next tick passes both of its
                // checks and fetches at once. This step is skipped if the script or process
                // throws, leaving only the fast-poll window.
                fetchInProgress.set(false);
            } catch (Exception e) {
                TalreMexRadioMod.LOGGER.debug("[SpotifyLocal] Control failed: {}", e.getMessage());
            } finally {
                try {
                    if (ctrlScript != null)
                        Files.deleteIfExists(ctrlScript);
                } catch (Exception ignored) {
                }
            }
        }, "SpotifyPS-Ctrl").start();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // HELPERS
    // ─────────────────────────────────────────────────────────────────────────
    private static int parseIntSafe(String s) {
        // Returns 0 for null, blank or non-numeric text; trim lets values with stray whitespace
        // such as a trailing carriage return still parse.
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * May be an ad placeholder, so callers check isAdBreak before treating it as a real track.
     */
    public SongInfo getCurrentSong() {
        return currentSong;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSpotifyPlaying() {
        return spotifyPlaying;
    }

    public boolean isSpotifyPaused() {
        return spotifyPaused;
    }

    // Clears the song and playback state and marks the service as not running
    public void reset() {
        // Unlike stop, this leaves the temp files, the art cooldown, lastPlayingState and the
        // fetch gate as they are; a later start returns to a running state because running is
        // false.
        currentSong = null;
        running = false;
        spotifyPlaying = false;
        spotifyPaused = false;
    }

    /**
     * Keeps the last non-empty name seen; stop and reset do not clear it.
     */
    public String getAccountName() {
        return accountName;
    }
}
