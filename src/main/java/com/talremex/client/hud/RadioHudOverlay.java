/*
 * Draws a music-radio overlay on the game screen: a corner panel with song details, cover art, a
 * visualizer, a progress row and a settings view, plus a top progress bar with typed quotes and
 * slide-in toasts. All state is static. Each frame renderOnScreen calls renderHud, which draws the
 * toast and top bar, then advances fades, height and the spring position in updateAnimations,
 * raises toasts on connection or playback changes, and draws the panel body chosen by the settings
 * flag and song state. Drawing records click rectangles and slider and seek zones, which
 * handleClick, handleDrag and handleRelease test afterwards, so input matches the layout drawn in
 * the last frame, and doAction carries out the chosen action. Other code calls onSongChanged,
 * onPlayStateChanged and triggerQuote to raise toasts, update Discord presence and start quotes,
 * and colors throughout come from the album-art palette.
 */
package com.talremex.client.hud;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.talremex.TalreMexRadioMod;
import com.talremex.client.I18n;
import com.talremex.client.ListenStatsScreen;
import com.talremex.client.SongHistoryScreen;
import com.talremex.client.TalreMexConfig;
import com.talremex.client.TalreMexRadioClient;
import com.talremex.client.model.SongInfo;
import com.talremex.client.service.AlbumArtManager;
import com.talremex.client.service.DiscordRPCService;
import com.talremex.client.service.Favorites;
import com.talremex.client.service.ListenMoeDataService;
import com.talremex.client.service.RadioDataService;
import com.talremex.client.service.RadioStreamService;
import com.talremex.client.service.RainwaveDataService;
import com.talremex.client.service.SongHistory;
import com.talremex.client.service.SpotifyLocalService;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.glfw.GLFW;

/**
 * All HUD state lives in static fields. init creates the one instance only so renderOnScreen can
 * reach the instance drawing methods through getInstance, which returns null until init has run.
 */
public class RadioHudOverlay {

    /**
     * Panel width in GUI-scaled pixels. getTargetPos, isOverHud, the scissor rectangle and every
     * row layout read it, so rows such as the 240 px progress bar (HUD_WIDTH - MARGIN) follow any
     * change.
     */
    private static final int   HUD_WIDTH     = 250;
    /**
     * Height the panel reaches with settings fully open. computeTargetH blends from the song-view
     * height toward this value by settingsBlend, and getHHSet returns it unchanged.
     */
    private static final int   HH_SET_BASE   = 269;

    private static int getHHSet() {
        return HH_SET_BASE;
    }

    /**
     * Vertical layout constants shared by computeSongH and drawSongView. The first adds header,
     * padding, art, padding and bottom panel from the top; the second subtracts rows upward from
     * the bottom panel. The two must change together.
     */
    private static final int   HEADER_HEIGHT = 22;
    private static final int   MARGIN        = 10;
    private static final int   ART_SIZE      = 40;
    private static final int   PADDING       = 5;
    private static final int   BOTTOM_HEIGHT = 22;

    /**
     * Per-tick fractions for the exponential alpha fade in updateAnimations. Each frame alpha
     * closes min(1, td·rate) of its gap to the target, so at td = 1 a fade-in from 0 reaches 0.1,
     * then 0.19, then 0.271.
     */
    private static final float FADE_IN_RATE             = 0.10f;
    private static final float FADE_OUT_RATE            = 0.15f;
    /**
     * Linear step per tick for settingsBlend. A full change from 0 to 1 takes 1/0.15 ≈ 6.7 ticks,
     * about a third of a second at 20 ticks per second.
     */
    private static final float SETTINGS_BLEND_SPEED     = 0.15f;
    /**
     * Exponential height-approach rates. The faster one applies whenever settingsTarget is set;
     * the slower one applies otherwise, including when the song view only gains or loses rows.
     */
    private static final float HEIGHT_SPEED_EXPAND      = 0.35f;
    private static final float HEIGHT_SPEED_COLLAPSE    = 0.18f;
    private static final float VIS_RISE_FACTOR          = 10.0f;
    private static final float VIS_FALL_FACTOR          = 4.0f;
    private static final float AUDIO_LEVEL_SMOOTH       = 0.7f;

    // Notification spring
    private static final float NOTIF_SPRING_K = 250.0f;
    /**
     * Toast spring constants used by drawNotif with unit mass. The damping ratio is D / (2√K) = 18
     * / 31.6 ≈ 0.57, so the toast overshoots a little before settling.
     */
    private static final float NOTIF_SPRING_D = 18.0f;
    /**
     * Panel position spring for updatePos, also with unit mass. Its ratio is 22 / (2√300) ≈ 0.64,
     * slightly underdamped, which gives a small bounce on arrival.
     */
    private static final float SPRING_K = 300.0f;
    private static final float SPRING_D = 22.0f;

    private static RadioHudOverlay    inst;
    /**
     * Key mappings created in init. The getters hand them to outside code, and bottomPanel prints
     * the toggle and config bindings as hints.
     */
    private static KeyMapping kToggle;
    private static KeyMapping kConfig;
    private static KeyMapping kMute;
    private static KeyMapping kHistory;

    /**
     * Requested visibility. It sets the fade target and chooses the on- or off-screen corner in
     * getTargetPos. Drawing stops only after alpha has faded below 0.01, but handleClick ignores
     * input as soon as this is false.
     */
    private static boolean      visible        = true;
    /**
     * settingsTarget is the requested view: it decides what renderHud draws and which clicks
     * count. settingsBlend trails it from 0 to 1 and only shapes the height and the header gear
     * icon.
     */
    private static boolean      settingsTarget = false;
    private static float        settingsBlend  = 0f;
    private static float        alpha          = 0f;
    /**
     * Shared animation angle in radians, advanced by 0.06 per tick and wrapped at 2π. One cycle
     * takes about 105 ticks (5.2 s), and every sine pulse, glow and blink reads it.
     */
    private static float        phase          = 0f;
    /**
     * Animated panel height. -1 means not yet set, and the first updateAnimations snaps it to the
     * target instead of growing it from zero.
     */
    private static float        currentHH      = -1f;
    /**
     * Tick delta of the latest updateAnimations. drawNotif and drawBossBar run before
     * updateAnimations within renderHud, so they integrate with the previous frame's delta;
     * tickQuote runs after the new value is stored.
     */
    private static float        lastTd         = 1f;

    private static KeyMapping.Category cat;

    /**
     * Last song with a non-empty title, written by currentSong and onSongChanged. renderHud and
     * computeTargetH fall back to it while the service returns nothing. Station and channel
     * switches clear it so the old station's song is not shown.
     */
    private static SongInfo lastValidSong        = null;
    /**
     * Set when playback starts or the station changes, and shown as animated dots after the header
     * name. currentSong clears it when a titled song arrives; renderHud clears it once the stream
     * plays with a good connection, or after SWITCH_TIMEOUT_MS (15 s).
     */
    private static boolean  stationSwitching     = false;
    private static long     stationSwitchStart   = 0;
    private static final long SWITCH_TIMEOUT_MS = 15000;


    /**
     * Spring state for the panel's top-left corner. A posX below zero means the panel was never
     * placed: updatePos then snaps to the target, and isOverHud reports false.
     */
    private static float   posX = -1, posY = -1;
    private static float   velX = 0, velY = 0;
    private static float   targetPosX = -1, targetPosY = -1;
    /**
     * Sub-steps per 1/60 s spring step. drawNotif also splits each frame into this many steps.
     */
    private static final int   SPRING_STEPS = 12;
    private static final int   MAX_BODY_H = 200;

    /**
     * Smoothed fill fraction of the top bar. drawBossBar eases it toward the song's progress and
     * zeroes it whenever the bar is hidden.
     */
    private static float    bossBarProgress = 0f;

    /**
     * States of the top-bar quote. doTriggerQuote enters EXPAND, and tickQuote walks EXPAND, TYPE,
     * HOLD, ERASE and COLLAPSE, then back to IDLE; drawBossBar draws text only in TYPE, HOLD and
     * ERASE.
     */
    private static final int QS_IDLE     = 0;
    private static final int QS_EXPAND   = 1;
    private static final int QS_TYPE     = 2;
    private static final int QS_HOLD     = 3;
    private static final int QS_ERASE    = 4;
    private static final int QS_COLLAPSE = 5;
    private static volatile int    quoteState     = QS_IDLE;
    /**
     * Height fraction 0..1 of the quote strip under the top bar. drawNotif reads it too and pushes
     * toasts down by QUOTE_H · quoteAnim pixels.
     */
    private static volatile float  quoteAnim      = 0f;
    /**
     * Number of leading characters of currentQuote that are shown; it rises in TYPE and falls in
     * ERASE.
     */
    private static volatile int    quoteCharIdx   = 0;
    /**
     * Tick accumulator between typed or erased characters. quoteHoldTimer instead counts seconds
     * spent in HOLD.
     */
    private static         float   quoteTickTimer = 0f;
    private static         float   quoteHoldTimer = 0f;
    private static volatile String currentQuote   = "";

    /**
     * Typing pace in ticks per character: 3.5 ticks is 0.175 s at 20 ticks per second, and erasing
     * takes 1.5 times that, 5.25 ticks. HOLD lasts QUOTE_HOLD_SEC seconds, EXPAND and COLLAPSE
     * each take QUOTE_ANIM_SPEED ticks (0.3 s), and the open strip is QUOTE_H pixels tall.
     */
    private static final float QUOTE_TICK_SPEED = 3.5f;
    private static final float QUOTE_HOLD_SEC   = 3.5f;
    private static final float QUOTE_ANIM_SPEED = 6.0f;
    private static final int   QUOTE_H          = 12;

    /**
     * English quotes, chosen by doTriggerQuote when the language is not RU. The two lists need not
     * match in length because the index is drawn within the chosen list. lastQuoteIdx is shared,
     * so after a language change it only avoids repeating the same position.
     */
    private static final List<String> QUOTES_EN = List.of(
            "By people, for people, enjoy listening",
            "Music is the language everyone understands",
            "One frequency, thousands of hearts",
            "Where there is radio, there is comfort",
            "Your personal soundtrack",
            "Frequencies that unite us",
            "Radio is magic in the air",
            "Tune into your wavelength",
            "Only the best on air",
            "Music knows no borders",
            "Your station, your rules",
            "Enjoy listening ♥",
            "A cozy evening starts here",
            "Close your eyes and listen",
            "Let the music guide you",
            "Quietly, your favorite plays",
            "This track is for you",
            "Just relax and listen",
            "Music heals, radio warms",
            "Your pocket of melodies",
            "Every note is like a hug",
            "Made with love for music",
            "We listen together",
            "One rhythm for all",
            "Music unites worlds",
            "You are not alone while radio plays",
            "Every listener is part of the story",
            "The wave that connects us",
            "Without music, life would be a mistake",
            "Melody is thought without words",
            "In silence, sound is born",
            "Every song is a little life",
            "Notes write what words cannot say",
            "Music is pure emotion",
            "Where words end, music begins",
            "Dig, build, listen",
            "Even a creeper needs music",
            "Blocks placed to the beat",
            "Music for every biome",
            "Rarity: music ✓",
            "Place a block, play a track",
            "End portal under this beat",
            "Shhh... favorite is playing",
            "This track = 100% cozy",
            "Sing, even if no one hears",
            "Today's vibe: ♪",
            "Loading coziness... 100% ✓",
            "Pure sound, pure vibes",
            "Infinite playlist",
            "Just music",
            "Listen. Feel. Live.",
            "Your rhythm. Your radio.",
            "Volume up, worries down",
            "One song at a time"
    );
    /**
     * Russian quotes, used when I18n reports RU.
     */
    private static final List<String> QUOTES_RU = List.of(
            "От людей, для людей, приятного прослушивания",
            "Музыка — это язык, который понимают все",
            "Одна частота, тысячи сердец",
            "Там где радио, там уют",
            "Твой личный саундтрек",
            "Частоты, которые объединяют",
            "Радио — это магия в эфире",
            "Настройся на свою волну",
            "В эфире только лучшее",
            "Музыка не знает границ",
            "Твоя станция, твои правила",
            "Приятного прослушивания ♥",
            "Уютный вечер начинается здесь",
            "Закрой глаза и слушай",
            "Позволь музыке вести тебя",
            "Тихо, играет любимое",
            "Этот трек — для тебя",
            "Просто расслабься и слушай",
            "Музыка лечит, радио греет",
            "Твой карман с мелодиями",
            "Каждая нота — как объятие",
            "Сделано с любовью к музыке",
            "Мы слушаем вместе",
            "Единый ритм на всех",
            "Музыка объединяет миры",
            "Ты не один, пока играет радио",
            "Каждый слушатель — часть истории",
            "Волна, которая связывает нас",
            "Без музыки жизнь была бы ошибкой",
            "Мелодия — это мысль без слов",
            "В тишине рождается звук",
            "Каждая песня — маленькая жизнь",
            "Ноты пишут то, что слова не скажут",
            "Музыка — это эмоция в чистом виде",
            "Там где заканчиваются слова, начинается музыка",
            "Копай, строй, слушай",
            "Даже криперу нужна музыка",
            "Блоки ставятся под бит",
            "Музыка для каждого биома",
            "Редкость: музыка ✓",
            "Поставь блок, включи трек",
            "Эндер портал под этот бит",
            "Шшш... играет любимое",
            "Этот трек = 100% уют",
            "Пой, даже если никто не слышит",
            "Сегодняшнее настроение: ♪",
            "Загрузка уюта... 100% ✓",
            "Чистый звук, чистый кайф",
            "Бесконечный плейлист",
            "Просто музыка",
            "Слушай. Чувствуй. Живи.",
            "Твой ритм. Твоё радио."
    );
    /**
     * Index of the last quote shown, -1 before any. doTriggerQuote redraws until the new index
     * differs from it.
     */
    private static int    lastQuoteIdx   = -1;
    private static float  marqueeOffset  = 0f;
    private static boolean marqueeActive = false;

    /**
     * Toast state. nType selects the layout in drawNotif: 1 new song or copied, 2 reconnecting, 3
     * restored, 4 paused, 5 resumed, 6 switching, 7 connecting, 8 own heading. nStart is the
     * wall-clock start in ms, with 0 meaning none, and nOffY runs from -60 (above its base) to 0.
     * Every writer sets the fields together, so a new toast replaces the current one and restarts
     * its slide.
     */
    private static volatile String nTitle   = "";
    private static volatile String nArtist  = "";
    private static volatile long   nStart   = 0;
    /**
     * Toast lifetime in ms. drawNotif retargets the spring upward at N_DUR - 800 = 4200 ms and
     * clears the toast once it has risen past -55.
     */
    private static final long      N_DUR    = 5000;
    private static volatile int    nType    = 0;
    private static volatile String nMsg     = "";
    private static volatile float  nOffY    = -60f;
    private static volatile float  nVelY    = 0f;
    private static volatile boolean nVisible = false;
    /**
     * Guards the group of toast fields, so a writer on another thread and the render step never
     * interleave half a toast.
     */
    private static final Object notifLock = new Object();

    /**
     * Must run before renderOnScreen, which dereferences getInstance. The category is registered
     * first because each KeyMapping is created inside it. The default keys are H (hide), J
     * (settings), M (mute) and K (history).
     */
    public static void init() {
        inst = new RadioHudOverlay();
        cat = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("talremex", "radio"));
        kToggle  = new KeyMapping("key.talremex.toggle",
                InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, cat);
        kConfig  = new KeyMapping("key.talremex.config",
                InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, cat);
        kMute    = new KeyMapping("key.talremex.mute",
                InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_M, cat);
        kHistory = new KeyMapping("key.talremex.history",
                InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, cat);
    }

    public static RadioHudOverlay getInstance()  { return inst; }
    public static KeyMapping getToggleKey()       { return kToggle; }
    public static KeyMapping getConfigKey()       { return kConfig; }
    public static KeyMapping getMuteKey()         { return kMute; }
    public static KeyMapping getHistoryKey()      { return kHistory; }

    /**
     * Only flips the target. The fade and the spring in updateAnimations make the visible change
     * over the next frames.
     */
    public static void toggle() {
        visible = !visible;
        clickSound();
    }

    /**
     * Flips the requested settings view. renderHud switches content at once, while the height
     * follows settingsBlend.
     */
    public static void toggleSettings() {
        settingsTarget = !settingsTarget;
        clickSound();
    }

    /**
     * Picks the metadata service for the configured station; every station not listed, Gensokyo
     * included, goes to RadioDataService. As a side effect a titled song is cached in
     * lastValidSong and ends the switching indicator, so drawing code that calls this also updates
     * that state. An untitled song returns null, and callers apply their own fallback.
     */
    public static SongInfo currentSong() {
        SongInfo song;
        switch (TalreMexConfig.station) {
            case LISTEN_MOE: song = ListenMoeDataService.getInstance().getCurrentSong(); break;
            case RAINWAVE:   song = RainwaveDataService.getInstance().getCurrentSong(); break;
            case SPOTIFY:    song = SpotifyLocalService.getInstance().getCurrentSong(); break;
            default:         song = RadioDataService.getInstance().getCurrentSong(); break;
        }
        if (song != null && !song.getTitle().isEmpty()) {
            lastValidSong        = song;
            stationSwitching     = false;
            return song;
        }
        return null;
    }

    /**
     * Queues the UI click on the game thread through mc.execute, so callers on any thread can use
     * it. A failure is logged at debug level only.
     */
    private static void clickSound() {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            try {
                mc.getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.3f, 0.3f));
            } catch (Exception e) {
                TalreMexRadioMod.LOGGER.debug("[clickSound] {}", e.getMessage());
            }
        });
    }

    /**
     * Packs channels into 0xAARRGGBB without masking, so every channel must already be in 0..255;
     * callers clamp with Math.min or cl for that reason. argb(255, 10, 20, 30) gives 0xFF0A141E,
     * while a channel above 255 would spill into the next one.
     */
    private static int argb(int a, int r, int g, int b) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Shorthand for the album-art manager, whose palette tints every element so colors follow the
     * current cover.
     */
    private AlbumArtManager am() { return AlbumArtManager.getInstance(); }

    /**
     * Palette helpers that take an alpha: the background uses the dark swatch, the header the mid
     * swatch and the borders the dominant one. For the text tones below, a vibrant color of (220,
     * 100, 40) gives cTt (255, 160, 100) and cTv (250, 130, 70), because channels are raised and
     * then capped at 255.
     */
    private int cBg(int a)  { return argb(a, am().getDkR(), am().getDkG(), am().getDkB()); }
    private int cHdr(int a) { return argb(a, am().getMidR(), am().getMidG(), am().getMidB()); }
    private int cBd(int a)  { return argb(a, am().getDomR(), am().getDomG(), am().getDomB()); }
    /**
     * Darker border for the right and bottom edges: the dominant color minus 17 per channel,
     * floored at 0, which gives the panel a bevel.
     */
    private int cBd2(int a) { return argb(a,
            Math.max(0, am().getDomR() - 17),
            Math.max(0, am().getDomG() - 17),
            Math.max(0, am().getDomB() - 17)); }
    private int cTt(int a)  { return argb(a,
            Math.min(255, am().getVibR() + 60),
            Math.min(255, am().getVibG() + 60),
            Math.min(255, am().getVibB() + 60)); }
    private int cTv(int a)  { return argb(a,
            Math.min(255, am().getVibR() + 30),
            Math.min(255, am().getVibG() + 30),
            Math.min(255, am().getVibB() + 30)); }
    private int cTl(int a)  { return argb(a, am().getVibR(), am().getVibG(), am().getVibB()); }
    private int cTc(int a)  { return argb(a,
            Math.min(255, am().getDomR() + 30),
            Math.min(255, am().getDomG() + 30),
            Math.min(255, am().getDomB() + 30)); }
    /**
     * Hint text color. Alpha is capped at 120, so the key hints stay faint even at full panel
     * opacity.
     */
    private int cTh(int a)  { return argb(Math.min(a, 120),
            am().getDomR(), am().getDomG(), am().getDomB()); }
    private int cVf(int a)  { return argb(a, am().getDomR(), am().getDomG(), am().getDomB()); }

    /**
     * Predicts the song-view height row by row, in the same order drawSongView stacks them. With
     * art shown, radio playing and connected, the progress bar on and no rating row: 22 + 5 + 40 +
     * 5 + 18 + 24 + 22 = 136. Hiding art uses 33 instead of 40.
     */
    private static int computeSongH() {
        SongInfo song      = currentSong();
        RadioStreamService svc = RadioStreamService.getInstance();
        boolean isSpotify  = TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY;
        boolean playing    = (svc.isPlaying() && svc.getConnectionOk())
                || (isSpotify && SpotifyLocalService.getInstance().isSpotifyPlaying());

        int h = HEADER_HEIGHT + PADDING;
        h += TalreMexConfig.showAlbumArt ? ART_SIZE : (ART_SIZE - 7);
        h += PADDING;
        // Visualizer row for the game's own stream; Spotify gets the control row below instead.
        if (playing && !isSpotify) h += 18;
        if (isSpotify && SpotifyLocalService.getInstance().isRunning()) h += 22;
        if (TalreMexConfig.showProgressBar) {
            // Same visibility rule drawSongView applies to the bar, so the reserved space and the
            // drawn bar agree.
            boolean showBar = !isSpotify
                    ? (playing && song != null)
                    : (song != null && song.getDuration() > 0);
            if (showBar) {
                // 27 for Spotify matches bar's 8 px seekable track plus a 4 px gap and the 15 px
                // time box; 24 matches the 5 px radio track with the same gap and box.
                h += isSpotify ? 27 : 24;
            }
        }
        // Rating row only for Gensokyo with a positive rating, mirroring drawSongView.
        if (TalreMexConfig.showRating && song != null
                && song.getRatingValue() > 0
                && TalreMexConfig.station == TalreMexConfig.RadioStation.GENSOKYO) h += 12;
        h += BOTTOM_HEIGHT;
        return h;
    }

    private static int computeLoadingH() { return 110; }

    /**
     * Target height for this frame. While settingsBlend is above 0.01 it interpolates linearly, so
     * a blend of 0.5 from a 136 px song view gives 136 + (269 - 136) · 0.5 = 202.5. Otherwise it
     * picks, in order, the ad-break height, the song height for a titled or cached song, or the
     * fixed 110 px loading height.
     */
    static float computeTargetH() {
        if (settingsBlend > 0.01f) {
            return computeSongH() + (getHHSet() - computeSongH()) * settingsBlend;
        }
        SongInfo song = currentSong();
        if (song != null && song.isAdBreak()) return computeAdBreakH();
        if (song != null && !song.getTitle().isEmpty()) return computeSongH();
        if (lastValidSong != null) return computeSongH();
        return computeLoadingH();
    }

    /**
     * Per-frame state step, with td in ticks (capped at 3 by renderOnScreen). Order matters:
     * lastTd is stored before tickQuote reads it, the target height is set before updatePos uses
     * it, and the transition checks at the end compare against the flags left by the previous
     * frame.
     */
    private void updateAnimations(float td, int sw, int sh) {
        lastTd = td;

        phase += td * 0.06f;
        if (phase > Math.PI * 2) phase -= (float)(Math.PI * 2);

        tickQuote();
        // The visualizer takes seconds, hence td / 20.
        RadioStreamService.getInstance().tickVisualizer(td / 20f);

        if (settingsTarget)
            settingsBlend = Math.min(1f, settingsBlend + td * SETTINGS_BLEND_SPEED);
        else
            settingsBlend = Math.max(0f, settingsBlend - td * SETTINGS_BLEND_SPEED);

        float targetA  = visible ? 1f : 0f;
        float fadeRate = visible ? FADE_IN_RATE : FADE_OUT_RATE;
        // min(1, …) keeps a large td from overshooting the target.
        alpha += (targetA - alpha) * Math.min(1f, td * fadeRate);
        // Snaps the tail of the exponential fade to exactly zero once the panel is meant to be
        // hidden.
        if (alpha < 0.01f && !visible) alpha = 0f;

        float targetHH = computeTargetH();
        // On the first frame, start at the target instead of animating from -1.
        if (currentHH < 0) currentHH = targetHH;
        float hSpeed = settingsTarget ? HEIGHT_SPEED_EXPAND : HEIGHT_SPEED_COLLAPSE;
        // Example: a target of 269, a current height of 136, td 1 and the expand rate 0.35 give
        // 136 + 133 · 0.35 ≈ 182.6.
        currentHH += (targetHH - currentHH) * Math.min(1f, td * hSpeed);

        int hh = Math.round(currentHH);
        updatePos(sw, sh, hh, td);

        RadioStreamService svc = RadioStreamService.getInstance();
        boolean nowConnected = svc.getConnectionOk();

        // The connection dropped while the stream still counts as playing, so raise the
        // reconnecting toast (type 2). wasConnected and wasPlaying both start true, so the first
        // frame is compared against a connected, playing state.
        if (wasConnected && !nowConnected && svc.isPlaying()) {
            synchronized (notifLock) {
                if (TalreMexConfig.showNotifications) {
                    nType = 2; nMsg = I18n.t("notif.reconnecting.msg");
                    nTitle = I18n.t("notif.reconnecting"); nArtist = nMsg;
                    nStart = System.currentTimeMillis(); nOffY = -60f; nVelY = 0f; nVisible = true;
                }
            }
        }
        // The connection came back: raise the restored toast (type 3), and call retryLast on the
        // art manager whether or not notifications are on.
        if (!wasConnected && nowConnected) {
            synchronized (notifLock) {
                if (TalreMexConfig.showNotifications) {
                    nType = 3; nMsg = I18n.t("notif.restored.msg");
                    nTitle = I18n.t("notif.restored"); nArtist = nMsg;
                    nStart = System.currentTimeMillis(); nOffY = -60f; nVelY = 0f; nVisible = true;
                }
            }
            AlbumArtManager.getInstance().retryLast();
        }
        wasConnected = nowConnected;

        boolean nowPlaying = svc.isPlaying();
        // Playback stopped since the last frame: raise the paused toast (type 4).
        if (wasPlaying && !nowPlaying) {
            synchronized (notifLock) {
                if (TalreMexConfig.showNotifications) {
                    nType = 4; nMsg = I18n.t("notif.paused.msg");
                    nTitle = I18n.t("notif.paused"); nArtist = nMsg;
                    nStart = System.currentTimeMillis(); nOffY = -60f; nVelY = 0f; nVisible = true;
                }
            }
        }
        // Playback started with a live connection: raise the resumed toast (type 5). A start
        // without a connection raises nothing here.
        if (!wasPlaying && nowPlaying && nowConnected) {
            synchronized (notifLock) {
                if (TalreMexConfig.showNotifications) {
                    nType = 5; nMsg = I18n.t("notif.resumed.msg");
                    nTitle = I18n.t("notif.resumed"); nArtist = nMsg;
                    nStart = System.currentTimeMillis(); nOffY = -60f; nVelY = 0f; nVisible = true;
                }
            }
        }
        wasPlaying = nowPlaying;
    }

    private static boolean wasConnected = true;

    private static boolean wasPlaying   = true;


    /**
     * Click targets of the last drawn frame, stored as {x, y, w, h, actionId}. renderHud clears
     * them, drawSettings and spotifyControls refill them, and handleClick takes the first
     * rectangle that contains the point. Action ids are the cases of doAction.
     */
    private static final List<int[]> clickZones  = new ArrayList<>();
    /**
     * Slider and seek hit areas as {x, y, w, h} in GUI pixels. Each is null when not drawn this
     * frame, so handleClick skips it.
     */
    private static double[]           sliderZone        = null;
    private static double[]           sliderZoneOpacity = null;
    private static double[]           seekZone   = null;
    /**
     * Drag flags, set by handleClick on a slider hit and cleared only by handleRelease. While one
     * is set, handleDrag keeps updating even if the pointer leaves the slider.
     */
    private static boolean            draggingSlider        = false;
    private static boolean            draggingSliderOpacity = false;

    /**
     * Frame entry. Hit areas are reset before drawing, so input never matches a rectangle from an
     * older layout. The toast and top bar draw before updateAnimations and before the early
     * returns, so they keep showing while the panel is hidden.
     */
    private void renderHud(GuiGraphicsExtractor ctx, float td, int sw, int sh) {
        clickZones.clear();
        sliderZone         = null;
        sliderZoneOpacity  = null;
        seekZone           = null;

        drawNotif(ctx);
        drawBossBar(ctx, sw);

        updateAnimations(td, sw, sh);

        if (alpha < 0.01f && !visible) return;

        int hh = Math.round(currentHH);
        // Nothing sensible fits below 3 px.
        if (hh < 3) return;

        int x = Math.round(posX);
        int y = Math.round(posY);
        // Fade-in on arrival: alpha ramps up as posDist nears 0
        float posDist = Math.abs(posY - targetPosY) + Math.abs(posX - targetPosX);
        // Example: 40 px from the target gives 1 - 40/80 = 0.5, squared to 0.25. At 80 px or more
        // the ratio is 0, and under 2 px it is 1.
        float arrivalRatio = posDist < 2.0f ? 1.0f : Math.max(0, Math.min(1, 1.0f - posDist / 80.0f));
        arrivalRatio = arrivalRatio * arrivalRatio;
        // Example: alpha 1, arrival 1 and opacity 0.8 give 204. The floor of 10 keeps the panel
        // faintly visible during the slide.
        int a = Math.max(10, Math.min(255, (int)(alpha * arrivalRatio * TalreMexConfig.hudOpacity * 255f)));

        RadioStreamService svc = RadioStreamService.getInstance();
        // The switching dots end when the stream plays with a good connection or after 15 s,
        // whichever comes first.
        if (stationSwitching && svc.isPlaying() && svc.getConnectionOk())
            stationSwitching = false;
        if (stationSwitching
                && System.currentTimeMillis() - stationSwitchStart > SWITCH_TIMEOUT_MS)
            stationSwitching = false;

        SongInfo song = currentSong();
        // Between songs the service may return nothing; the cached song keeps the view from
        // flashing to the waiting screen.
        if ((song == null || song.getTitle().isEmpty()) && lastValidSong != null)
            song = lastValidSong;

        boolean isAdBreak = song != null && song.isAdBreak();

        // Drop shadow offset by 2 px at 12% of the panel alpha.
        ctx.fill(x+2, y+2, x+HUD_WIDTH+2, y+hh+2, argb((int)(a*0.12f), 0,0,0));
        bg(ctx, x, y, HUD_WIDTH, hh, a);
        hdr(ctx, x, y, a);

        // Clips the body between the header and the bottom panel, so content taller than the
        // animated height is cut off rather than drawn over the bottom panel.
        ctx.enableScissor(x, y + HEADER_HEIGHT, x + HUD_WIDTH, y + hh - BOTTOM_HEIGHT);

        // Content priority: settings first, then the waiting view when no song is known, then the
        // ad break, then the song view.
        if (settingsTarget) {
            drawSettings(ctx, x, y, hh, song, a);
        } else if (song == null) {
            drawWaiting(ctx, x, y, hh, a);
        } else if (isAdBreak) {
            drawAdBreak(ctx, x, y, hh, a);
        } else {
            drawSongView(ctx, x, y, hh, song, a);
        }

        ctx.disableScissor();
        // Drawn after the scissor is released, at the panel's animated bottom.
        bottomPanel(ctx, x, y + hh - BOTTOM_HEIGHT, a, song);
        drawVolOverlay(ctx, x, y + hh, sw, sh);
    }

    /**
     * Panel corner for the configured position; any position other than the three named uses the
     * top-right layout. Hidden targets sit just past the top or bottom edge, so the spring slides
     * the panel out. Bottom corners are anchored with the target height, not the animated one, so
     * the top heads straight for where the final height needs it. Example: with sw 480, a visible
     * top-right panel goes to x = 480 - 250 - 10 = 220, y = 10.
     */
    private static int[] getTargetPos(int sw, int sh, int hh) {
        int fullH = Math.round(computeTargetH());
        int x, y;
        if (!visible) {
            switch (TalreMexConfig.hudPosition) {
                case TOP_LEFT:     x = MARGIN;           y = -fullH - MARGIN;          break;
                case BOTTOM_RIGHT: x = sw - HUD_WIDTH - MARGIN; y = sh + MARGIN;        break;
                case BOTTOM_LEFT:  x = MARGIN;           y = sh + MARGIN;              break;
                default:           x = sw - HUD_WIDTH - MARGIN; y = -fullH - MARGIN;    break;
            }
        } else {
            switch (TalreMexConfig.hudPosition) {
                case TOP_LEFT:     x = MARGIN;           y = MARGIN;                    break;
                case BOTTOM_RIGHT: x = sw - HUD_WIDTH - MARGIN; y = sh - fullH - MARGIN; break;
                case BOTTOM_LEFT:  x = MARGIN;           y = sh - fullH - MARGIN;       break;
                default:           x = sw - HUD_WIDTH - MARGIN; y = MARGIN;             break;
            }
        }
        return new int[]{x, y};
    }

    /**
     * Moves the panel toward getTargetPos with a damped spring, using semi-implicit Euler:
     * velocity is updated first, then position with the new velocity. After a long stall at most 4
     * steps run per frame, so the panel catches up over several frames instead of jumping.
     */
    private static void updatePos(int sw, int sh, int hh, float td) {
        int[] target = getTargetPos(sw, sh, hh);
        targetPosX = target[0];
        targetPosY = target[1];

        // First placement snaps without animation.
        if (posX < 0) { posX = targetPosX; posY = targetPosY; velX = 0; velY = 0; return; }

        // Spring with subdivided time to prevent overshoot from large dt
        float fixedDt  = 1f / 60f;  // assume 60 Hz target
        float subDt    = fixedDt / SPRING_STEPS;

        // Clamp total integration time to avoid catastrophic jumps after lag. td is in ticks, so
        // td / 20 seconds make td * 3 steps of 1/60 s: one at 60 fps.
        int iters = Math.max(1, Math.min(4, Math.round(td / 20f * 60f)));
        for (int i = 0; i < iters; i++) {
            for (int s = 0; s < SPRING_STEPS; s++) {
                float fx = SPRING_K * (targetPosX - posX) - SPRING_D * velX;
                float fy = SPRING_K * (targetPosY - posY) - SPRING_D * velY;
                velX += fx * subDt;
                velY += fy * subDt;
                posX += velX * subDt;
                posY += velY * subDt;
            }
        }

        // Dead-zone snap
        if (Math.abs(posX - targetPosX) < 0.3f && Math.abs(velX) < 0.05f) { posX = targetPosX; velX = 0; }
        if (Math.abs(posY - targetPosY) < 0.3f && Math.abs(velY) < 0.05f) { posY = targetPosY; velY = 0; }
    }
    /**
     * Body shown when no song is known. Outside Spotify, a stopped stream gets a stopped label. On
     * Spotify it either invites the user to play something, with controls, or shows waiting dots.
     * Otherwise a synthetic 32-bar wave runs above a reconnecting or waiting label.
     */
    private void drawWaiting(GuiGraphicsExtractor ctx, int x, int y, int hh, int a) {
        int ga = (int)(a * 0.6f);
        Font f = Minecraft.getInstance().font;
        int ct = y + HEADER_HEIGHT + PADDING;

        boolean isSpotify = TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY;
        RadioStreamService svc = RadioStreamService.getInstance();

        if (!svc.isPlaying() && !isSpotify) {
            String stopTxt = I18n.t("radio.stopped");
            ctx.text(f, stopTxt, x + HUD_WIDTH/2 - f.width(stopTxt)/2, ct + 20, cTv((int)(a*0.5f)), true);
        } else if (isSpotify) {
            int visY = ct + 4;
            if (!SpotifyLocalService.getInstance().isSpotifyPlaying()
                    && !SpotifyLocalService.getInstance().isSpotifyPaused()) {
                String noTxt = I18n.t("radio.spotify_nothing");
                ctx.text(f, noTxt, x + HUD_WIDTH/2 - f.width(noTxt)/2, visY + 6, cTv((int)(a*0.7f)), true);
                float pulse = 0.4f + 0.6f*(float)Math.sin(phase*2f);
                String hint = I18n.t("radio.spotify_hint");
                ctx.text(f, hint, x + HUD_WIDTH/2 - f.width(hint)/2, visY + 20,
                        cTv((int)(a*pulse*0.5f)), true);
                spotifyControls(ctx, x + 5, visY + 34, HUD_WIDTH - 10, (int)(a*0.5f));
            } else {
                // Shows 0 to 3 dots, one more every 500 ms, repeating every 2 s.
                int dotCnt = (int)(System.currentTimeMillis()/500 % 4);
                String dots = ".".repeat(dotCnt);
                String waitTxt = I18n.t("radio.waiting_song") + dots;
                ctx.text(f, waitTxt, x + HUD_WIDTH/2 - f.width(waitTxt)/2, visY + 10,
                        cTv((int)(a*0.6f)), true);
            }
        } else {
            int visW = HUD_WIDTH - 10;
            int visH = 24;
            int visY = ct + 4;
            int n = 32;
            // 32 bars over 240 px give a 7.5 px pitch, and each bar is drawn 6 px wide.
            float bwf = (float)visW / n;
            for (int i = 0; i < n; i++) {
                // Two sine waves with different speeds and spatial frequencies are mixed 60/40. w1
                // lies in 0..1 and w2 in -0.1..0.5, so val stays under 0.8 and bars never fill the
                // 24 px.
                float w1   = (float)(Math.sin(phase * 1.5f + i * 0.3f) * 0.5 + 0.5);
                float w2   = (float)(Math.sin(phase * 0.7f + i * 0.5f + 1.0f) * 0.3 + 0.2);
                float val  = w1 * 0.6f + w2 * 0.4f;
                int bh     = Math.max(2, (int)(visH * val));
                int bx     = x + 5 + (int)(i * bwf);
                int by     = visY + visH - bh;
                int dw     = Math.max(1, (int)(bwf - 1));
                int bc     = argb((int)(ga * 0.25f), am().getMidR(), am().getMidG(), am().getMidB());
                ctx.fill(bx, by, bx + dw, visY + visH, bc);
                // The bright top line is skipped on bars of 3 px or less, where it would cover the
                // whole bar.
                if (bh > 3) {
                    int gc = argb((int)(ga * 0.4f), am().getVibR(), am().getVibG(), am().getVibB());
                    ctx.fill(bx, by, bx + dw, by + 1, gc);
                }
            }
            float pulse = 0.45f + 0.55f * (float)Math.sin(phase * 2.0f);
            int ta = (int)(a * pulse);
            int dotCnt = (int)(System.currentTimeMillis()/500 % 4);
            String dots = ".".repeat(dotCnt);
            String waitTxt;
            if (!svc.getConnectionOk()) {
                waitTxt = I18n.t("radio.reconnecting") + dots;
            } else if (TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY) {
                if (!SpotifyLocalService.getInstance().isSpotifyPlaying()) {
                    waitTxt = I18n.t("radio.spotify_nothing");
                } else {
                    waitTxt = I18n.t("radio.waiting_song") + dots;
                }
            } else {
                waitTxt = I18n.t("radio.waiting_song") + dots;
            }
            ctx.text(f, waitTxt, x + HUD_WIDTH/2 - f.width(waitTxt)/2, visY + visH + 6, cTv(ta), true);
        }
    }

    /**
     * 22 + 5 + 52 + 5 + 22 = 106 px for radio, and 104 for Spotify.
     */
    private static int computeAdBreakH() {
        boolean isSpotify  = TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY;
        return HEADER_HEIGHT + PADDING + (isSpotify ? 50 : 52) + PADDING + BOTTOM_HEIGHT;
    }

    /**
     * Ad-break body: a pulsing note, then either a Spotify pause message with controls, or a radio
     * pause title, subtitle, waiting dots and a low 10 px wave.
     */
    private void drawAdBreak(GuiGraphicsExtractor ctx, int x, int y, int hh, int a) {
        Font f = Minecraft.getInstance().font;
        boolean isSpotify = TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY;
        int ct = y + HEADER_HEIGHT + PADDING;

        // Animated notes
        float pulse = 0.5f + 0.5f * (float)Math.sin(phase * 1.5f);
        int noteAlpha = (int)(a * pulse);
        ctx.text(f, "♪", x + HUD_WIDTH/2 - ART_SIZE, ct + 4,
                argb(noteAlpha, am().getDomR(), am().getDomG(), am().getDomB()), true);

        // Different text for local radio vs spotify
        if (isSpotify) {
            // Spotify ad during pause — show as styled pause
            String adTitle = I18n.t("radio.spotify_ad");
            int tw = f.width(adTitle);
            ctx.text(f, adTitle, x + HUD_WIDTH/2 - tw/2, ct + 4, argb(a, 255, 255, 255), true);
            // Dots advance every 600 ms here, slower than on the waiting screen.
            int dotCnt = (int)(System.currentTimeMillis()/600 % 4);
            String dots = ".".repeat(dotCnt);
            String waitTxt = I18n.t("radio.pause.wait") + dots;
            int ww = f.width(waitTxt);
            float wPulse = 0.4f + 0.6f*(float)Math.sin(phase*2f);
            ctx.text(f, waitTxt, x + HUD_WIDTH/2 - ww/2, ct + 18,
                    argb((int)(a*wPulse), am().getMidR(), am().getMidG(), am().getMidB()), true);
            spotifyControls(ctx, x + 5, ct + 30, HUD_WIDTH - 10, (int)(a*0.6f));
        } else {
            // Local radio ad
            String pauseTitle = I18n.t("radio.pause");
            int tw = f.width(pauseTitle);
            ctx.text(f, pauseTitle, x + HUD_WIDTH/2 - tw/2, ct + 4, argb(a, 255, 255, 255), true);
            String pauseSub = I18n.t("radio.pause.sub");
            int subW = f.width(pauseSub);
            ctx.text(f, pauseSub, x + HUD_WIDTH/2 - subW/2, ct + 16,
                    argb((int)(a*0.6f), am().getVibR(), am().getVibG(), am().getVibB()), true);
            int dotCnt = (int)(System.currentTimeMillis()/600 % 4);
            String dots = ".".repeat(dotCnt);
            String waitTxt = I18n.t("radio.pause.wait") + dots;
            int ww = f.width(waitTxt);
            float wPulse = 0.4f + 0.6f*(float)Math.sin(phase*2f);
            ctx.text(f, waitTxt, x + HUD_WIDTH/2 - ww/2, ct + 30,
                    argb((int)(a*wPulse), am().getMidR(), am().getMidG(), am().getMidB()), true);
            // Slow wave
            int visW = HUD_WIDTH - 10;
            int n = 32;
            float bwf = (float)visW / n;
            int visY = ct + 44;
            int visH = 10;
            for (int i = 0; i < n; i++) {
                float w1 = (float)(Math.sin(phase * 1.2f + i * 0.3f) * 0.5 + 0.5);
                float w2 = (float)(Math.sin(phase * 0.5f + i * 0.5f + 1.0f) * 0.3 + 0.1);
                float val = w1 * 0.5f + w2 * 0.3f;
                // With w1 in 0..1 and w2 in -0.2..0.4, val is capped at 0.62, about 6 of the 10
                // px.
                int bh = Math.max(1, (int)(visH * val));
                int bx = x + 5 + (int)(i * bwf);
                int dw = Math.max(1, (int)(bwf - 1));
                ctx.fill(bx, visY + visH - bh, bx + dw, visY + visH,
                        argb((int)(a * 0.2f), am().getMidR(), am().getMidG(), am().getMidB()));
            }
        }
    }

    /**
     * Song body: a text block at the top, with or without art, then rows stacked upward from the
     * bottom panel: progress bar 24, visualizer 18, Spotify controls 22, rating 12. The order and
     * heights must match computeSongH, or rows land under the header where the scissor hides them.
     */
    private void drawSongView(GuiGraphicsExtractor ctx, int x, int y, int hh, SongInfo song, int a) {
        if (a < 3) return;
        RadioStreamService svc = RadioStreamService.getInstance();
        boolean isSpotify  = TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY;
        boolean playing    = (svc.isPlaying() && svc.getConnectionOk())
                || (isSpotify && SpotifyLocalService.getInstance().isSpotifyPlaying());

        int ct = y + HEADER_HEIGHT + PADDING;
        // The text column starts 5 + 40 + 5 = 50 px in when art is shown.
        int ix = TalreMexConfig.showAlbumArt ? x + PADDING + ART_SIZE + PADDING : x + PADDING;

        if (TalreMexConfig.showAlbumArt) {
            art(ctx, x + PADDING, ct, a);
            info(ctx, ix, ct, song, a);
        } else {
            compactInfo(ctx, ix, ct, song, a);
        }


        int by = y + hh;
        by -= BOTTOM_HEIGHT;

        boolean showProgress = TalreMexConfig.showProgressBar;
        if (showProgress) {
            boolean showBar = !isSpotify
                    ? (playing && song != null)
                    // Spotify: show bar whenever we have song info and it has duration
                    : (song != null && song.getDuration() > 0);
            // The bar starts 5 px in and is 240 px wide, ending 5 px before the right edge.
            if (showBar) { by -= 24; bar(ctx, x + PADDING, by, HUD_WIDTH - MARGIN, song, a); }
        }

        if (playing && !isSpotify) { by -= 18; vis(ctx, x + PADDING, by, HUD_WIDTH - MARGIN, 16, a); }
        if (isSpotify && SpotifyLocalService.getInstance().isRunning()) {
            by -= 22; spotifyControls(ctx, x + PADDING, by, HUD_WIDTH - MARGIN, a);
        }
        if (TalreMexConfig.showRating
                && TalreMexConfig.station == TalreMexConfig.RadioStation.GENSOKYO) {
            // song is non-null here, because renderHud only picks this view for a non-null song.
            double rv = song.getRatingValue();
            if (rv > 0) { by -= 12; rating(ctx, ix, by, rv, a); }
        }
    }

    /**
     * Settings body: rows of buttons from the top. Each row advances sy by its height plus 3, and
     * each clickable button registers its rectangle with its doAction id. Returning early when
     * hidden or faint leaves no click zones, so invisible buttons cannot be hit.
     */
    private void drawSettings(GuiGraphicsExtractor ctx, int x, int y, int hh, SongInfo song, int a) {
        // Reset slider state every frame
        sliderZone        = null;
        sliderZoneOpacity = null;
        if (!visible) return;
        if (a < 3) return;
        Font f = Minecraft.getInstance().font;
        int cx = x + HUD_WIDTH / 2;
        int sy = y + HEADER_HEIGHT + 4;
        int BH = 10;

        // ── Mouse position for hover ──
        double[] mp = getMousePos();
        double mx = mp[0], my = mp[1];

        // ── Station row (full width) ──
        String stationName;
        switch (TalreMexConfig.station) {
            case LISTEN_MOE: stationName = "Listen.moe"; break;
            case RAINWAVE:   stationName = "Rainwave/" + TalreMexConfig.rainwaveChannelName(); break;
            case SPOTIFY:    stationName = "Spotify"; break;
            default:         stationName = "Gensokyo"; break;
        }
        // hw = 119. A full-width button spans 238 px centred on cx, and paired buttons take 119 px
        // on each side of it.
        int hw = HUD_WIDTH / 2 - 6;
        boolean stH = inRect(mx, my, cx - hw, sy, hw * 2, BH);
        drawBtn(ctx, f, cx - hw, sy, hw * 2, BH,
                I18n.t("setting.station") + stationName, a, stH);
        // Id 8 cycles the station.
        clickZones.add(new int[]{cx - hw, sy, hw * 2, BH, 8});
        sy += BH + 3;

        if (TalreMexConfig.station == TalreMexConfig.RadioStation.RAINWAVE) {
            boolean chH = inRect(mx, my, cx - hw, sy, hw * 2, BH);
            drawBtn(ctx, f, cx - hw, sy, hw * 2, BH,
                    I18n.t("rainwave." + TalreMexConfig.rainwaveChannel.name().toLowerCase()), a, chH);
            // Id 14 cycles the Rainwave channel. The label key is built from the channel's enum
            // name in lower case.
            clickZones.add(new int[]{cx - hw, sy, hw * 2, BH, 14});
            sy += BH + 3;
        }
        if (TalreMexConfig.station == TalreMexConfig.RadioStation.LISTEN_MOE) {
            String lmSvc = TalreMexConfig.listenMoeService == TalreMexConfig.ListenMoeService.KPOP ? "K-Pop" : "J-Pop";
            boolean lmH = inRect(mx, my, cx - hw, sy, hw * 2, BH);
            drawBtn(ctx, f, cx - hw, sy, hw * 2, BH,
                    I18n.t("setting.listenmoe_svc") + lmSvc, a, lmH);
            // Id 15 switches the Listen.moe service between its two options.
            clickZones.add(new int[]{cx - hw, sy, hw * 2, BH, 15});
            sy += BH + 3;
        }
        if (TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY) {
            String status = SpotifyLocalService.getInstance().isSpotifyPlaying()
                    ? I18n.t("on") : I18n.t("setting.spotify_not_playing");
            // Status row only: no click zone is added, so it never reacts to clicks.
            boolean tkH = inRect(mx, my, cx - hw, sy, hw * 2, BH);
            drawBtn(ctx, f, cx - hw, sy, hw * 2, BH,
                    I18n.t("setting.spotify_status") + status, a, tkH);
            sy += BH + 3;
        }

        boolean isSpotify = TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY;
        // The stream toggle (id 0) and the volume slider exist only for the game's own stream.
        if (!isSpotify) {
            boolean playing = RadioStreamService.getInstance().isPlaying();
            String streamTxt = playing ? I18n.t("btn.stop") : I18n.t("btn.play");
            int streamH = 12;
            boolean sHover = inRect(mx, my, cx - hw, sy, hw * 2, streamH);
            drawBtn(ctx, f, cx - hw, sy, hw * 2, streamH, streamTxt, a, sHover);
            clickZones.add(new int[]{cx - hw, sy, hw * 2, streamH, 0});
            sy += streamH + 3;
            float vol = RadioStreamService.getInstance().getVolume();
            // The percentage is truncated: a volume of 0.456 shows 45%.
            String volTxt = "♫ " + (int)(vol * 100) + "%";
            ctx.text(f, volTxt, cx - f.width(volTxt) / 2, sy, cTt(a), true);
            sy += 9;
            // The slider starts 11 px in and is 228 px wide. The zone records the 6 px tall row,
            // and handleClick widens it by 4 px above and below.
            int bx = x + PADDING + 6, bw = HUD_WIDTH - 22;
            sliderZone = new double[]{bx, sy, bw, 6};
            ctx.fill(bx, sy + 2, bx + bw, sy + 4, argb((int)(a * 0.18f), 90, 90, 95));
            // Fill width, then a 2 px wide knob centred on the fill end. At volume 0.5 the fill is
            // 114 px and the knob covers bx + 113 to bx + 115.
            int fw = (int)(bw * vol);
            if (fw > 0) ctx.fill(bx, sy + 2, bx + fw, sy + 4, cVf(a));
            ctx.fill(bx + fw - 1, sy, bx + fw + 1, sy + 6, argb(a, 220, 220, 225));
            sy += 12;
        } else {
            // Clears the volume zone, so a click where the slider used to be falls through.
            sliderZone = null;
        }

        {
            int bx = x + PADDING + 6, bw = HUD_WIDTH - 22;
            float op = TalreMexConfig.hudOpacity;
            String opTxt = I18n.t("setting.opacity") + (int)(op * 100) + "%";
            ctx.text(f, opTxt, cx - f.width(opTxt) / 2, sy, cTt(a), true);
            sy += 9;
            // The opacity slider shares the volume slider's geometry and is drawn for every
            // station.
            sliderZoneOpacity = new double[]{bx, sy, bw, 6};
            ctx.fill(bx, sy + 2, bx + bw, sy + 4, argb((int)(a * 0.18f), 90, 90, 95));
            int ofw = (int)(bw * op);
            if (ofw > 0) ctx.fill(bx, sy + 2, bx + ofw, sy + 4, cVf(a));
            ctx.fill(bx + ofw - 1, sy, bx + ofw + 1, sy + 6, argb(a, 220, 220, 225));
            sy += 12;
        }

        // Half-width pair: position (id 5) on the left, language (id 6) on the right.
        boolean posH    = inRect(mx, my, cx - hw, sy, hw, BH);
        boolean langH   = inRect(mx, my, cx, sy, hw, BH);
        String posName  = I18n.t("pos." + TalreMexConfig.hudPosition.name().toLowerCase());
        drawBtn(ctx, f, cx - hw, sy, hw, BH, I18n.t("setting.position") + posName, a, posH);
        clickZones.add(new int[]{cx - hw, sy, hw, BH, 5});
        // The language label names the language in its own script, so it is not translated.
        String langName = I18n.getLang() == I18n.Lang.RU ? "Русский" : "English";
        drawBtn(ctx, f, cx, sy, hw, BH, I18n.t("setting.language") + langName, a, langH);
        clickZones.add(new int[]{cx, sy, hw, BH, 6});
        sy += BH + 3;

        boolean artH    = inRect(mx, my, cx - hw, sy, hw, BH);
        boolean progH   = inRect(mx, my, cx, sy, hw, BH);
        drawBtn(ctx, f, cx - hw, sy, hw, BH,
                I18n.t("setting.albumart") + (TalreMexConfig.showAlbumArt ? I18n.t("on") : I18n.t("off")),
                a, artH);
        clickZones.add(new int[]{cx - hw, sy, hw, BH, 1});
        drawBtn(ctx, f, cx, sy, hw, BH,
                I18n.t("setting.progress") + (TalreMexConfig.showProgressBar ? I18n.t("on") : I18n.t("off")),
                a, progH);
        clickZones.add(new int[]{cx, sy, hw, BH, 2});
        sy += BH + 3;

        // Rating applies only to Gensokyo, and listener counts are not offered for Listen.moe or
        // Spotify. Disabled buttons are dimmed to 40%, never shown as hovered, and get no click
        // zone.
        boolean hideRat = TalreMexConfig.station != TalreMexConfig.RadioStation.GENSOKYO;
        boolean hideLst = TalreMexConfig.station == TalreMexConfig.RadioStation.LISTEN_MOE
                || TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY;
        boolean ratH    = inRect(mx, my, cx - hw, sy, hw, BH);
        boolean lstH    = inRect(mx, my, cx, sy, hw, BH);
        if (hideRat) {
            // §7 is the game's gray formatting code.
            drawBtn(ctx, f, cx - hw, sy, hw, BH, I18n.t("setting.rating") + "§7N/A", (int)(a * 0.4f), false);
        } else {
            drawBtn(ctx, f, cx - hw, sy, hw, BH,
                    I18n.t("setting.rating") + (TalreMexConfig.showRating ? I18n.t("on") : I18n.t("off")),
                    a, ratH);
            clickZones.add(new int[]{cx - hw, sy, hw, BH, 3});
        }
        if (hideLst) {
            drawBtn(ctx, f, cx, sy, hw, BH, I18n.t("setting.listeners") + "§7N/A", (int)(a * 0.4f), false);
        } else {
            drawBtn(ctx, f, cx, sy, hw, BH,
                    I18n.t("setting.listeners") + (TalreMexConfig.showListeners ? I18n.t("on") : I18n.t("off")),
                    a, lstH);
            clickZones.add(new int[]{cx, sy, hw, BH, 4});
        }
        sy += BH + 3;

        // Full-width toggles: top bar (id 16), notifications (id 17) and Discord RPC (id 18).
        boolean bossH = inRect(mx, my, cx - hw, sy, hw * 2, BH);
        drawBtn(ctx, f, cx - hw, sy, hw * 2, BH,
                I18n.t("setting.bossbar") + (TalreMexConfig.showBossBar ? I18n.t("on") : I18n.t("off")),
                a, bossH);
        clickZones.add(new int[]{cx - hw, sy, hw * 2, BH, 16});
        sy += BH + 3;

        boolean notifH = inRect(mx, my, cx - hw, sy, hw * 2, BH);
        drawBtn(ctx, f, cx - hw, sy, hw * 2, BH,
                I18n.t("setting.notifications") + (TalreMexConfig.showNotifications ? I18n.t("on") : I18n.t("off")),
                a, notifH);
        clickZones.add(new int[]{cx - hw, sy, hw * 2, BH, 17});
        sy += BH + 3;

        boolean rpcH = inRect(mx, my, cx - hw, sy, hw * 2, BH);
        drawBtn(ctx, f, cx - hw, sy, hw * 2, BH,
                "Discord RPC: " + (TalreMexConfig.showDiscordRPC ? I18n.t("on") : I18n.t("off")),
                a, rpcH);
        clickZones.add(new int[]{cx - hw, sy, hw * 2, BH, 18});
        sy += BH + 3;

        // Copy (id 11) and search (id 12) need a titled song; without one they are dimmed and not
        // clickable.
        boolean hasSong = song != null && !song.getTitle().isEmpty();
        boolean copyH = hasSong && inRect(mx, my, cx - hw, sy, hw, BH);
        boolean ytH   = hasSong && inRect(mx, my, cx, sy, hw, BH);
        drawBtn(ctx, f, cx - hw, sy, hw, BH, I18n.t("btn.copy"),
                hasSong ? a : (int)(a * 0.4f), copyH);
        if (hasSong) clickZones.add(new int[]{cx - hw, sy, hw, BH, 11});
        drawBtn(ctx, f, cx, sy, hw, BH, I18n.t("btn.youtube"),
                hasSong ? a : (int)(a * 0.4f), ytH);
        if (hasSong) clickZones.add(new int[]{cx, sy, hw, BH, 12});
        sy += BH + 3;

        {
            // Like button (id 13). The label key follows whether the song is already a favorite.
            boolean isFav = hasSong && Favorites.contains(song.getTitle(), song.getArtist());
            boolean likeH = hasSong && inRect(mx, my, cx - hw, sy, hw * 2, BH);
            drawBtn(ctx, f, cx - hw, sy, hw * 2, BH,
                    I18n.t(isFav ? "history.like" : "history.unlike"),
                    hasSong ? a : (int)(a * 0.4f), likeH);
            if (hasSong) clickZones.add(new int[]{cx - hw, sy, hw * 2, BH, 13});
            sy += BH + 3;
        }

        // History (id 10), stats (id 9) and the external link (id 7) close out the list.
        boolean histH = inRect(mx, my, cx - hw, sy, hw * 2, BH);
        drawBtn(ctx, f, cx - hw, sy, hw * 2, BH, I18n.t("setting.chest"), a, histH);
        clickZones.add(new int[]{cx - hw, sy, hw * 2, BH, 10});
        sy += BH + 3;

        boolean statsH = inRect(mx, my, cx - hw, sy, hw * 2, BH);
        drawBtn(ctx, f, cx - hw, sy, hw * 2, BH, I18n.t("setting.stats"), a, statsH);
        clickZones.add(new int[]{cx - hw, sy, hw * 2, BH, 9});
        sy += BH + 3;

        boolean authorH = inRect(mx, my, cx - hw, sy, hw * 2, BH);
        drawBtn(ctx, f, cx - hw, sy, hw * 2, BH, I18n.t("setting.author"), a, authorH);
        clickZones.add(new int[]{cx - hw, sy, hw * 2, BH, 7});
        sy += BH + 3;
    }

    /**
     * Inclusive on both edges, so a w-wide rectangle accepts w + 1 columns. Paired buttons share
     * the column at cx, and handleClick gives it to the left one because that zone is added first.
     */
    private boolean inRect(double mx, double my, int rx, int ry, int rw, int rh) {
        return mx >= rx && mx <= rx + rw && my >= ry && my <= ry + rh;
    }

    /**
     * Cursor position in GUI-scaled units. Raw window coordinates from GLFW are multiplied by
     * scaled size divided by screen size, so with a 1920 px screen at a scaled width of 480, a
     * cursor at 800 maps to 200. On any exception it returns -1, -1, a point normally off the
     * panel.
     */
    private double[] getMousePos() {
        try {
            Minecraft mc = Minecraft.getInstance();
            long w = mc.getWindow().handle();
            double[] xp = new double[1], yp = new double[1];
            GLFW.glfwGetCursorPos(w, xp, yp);
            Window win = mc.getWindow();
            double sx = (double) win.getGuiScaledWidth() / win.getScreenWidth();
            double sy = (double) win.getGuiScaledHeight() / win.getScreenHeight();
            return new double[]{xp[0] * sx, yp[0] * sy};
        } catch (Exception e) {
            return new double[]{-1, -1};
        }
    }

    /**
     * Button: a 1 px frame outside the rectangle in the dominant color at 20–30% alpha, a fill in
     * the mid swatch (vibrant and stronger when hovered), a light top line and a dark bottom line
     * for depth, then centred text. Text y assumes an 8 px glyph height, so a 10 px button puts it
     * 1 px down.
     */
    private void drawBtn(GuiGraphicsExtractor ctx, Font f, int bx, int by, int bw, int bh,
                         String text, int a, boolean hovered) {
        int bgA = hovered ? (int)(a * 0.65f) : (int)(a * 0.4f);
        int bgR = hovered ? am().getVibR() : am().getMidR();
        int bgG = hovered ? am().getVibG() : am().getMidG();
        int bgB = hovered ? am().getVibB() : am().getMidB();
        // Pixel border
        ctx.fill(bx - 1, by, bx, by + bh, cBd((int)(a * 0.25f)));
        ctx.fill(bx + bw, by, bx + bw + 1, by + bh, cBd((int)(a * 0.25f)));
        ctx.fill(bx, by - 1, bx + bw, by, cBd((int)(a * 0.3f)));
        ctx.fill(bx, by + bh, bx + bw, by + bh + 1, cBd((int)(a * 0.2f)));
        // Flat fill
        ctx.fill(bx, by, bx + bw, by + bh, argb(bgA, bgR, bgG, bgB));
        ctx.fill(bx, by, bx + bw, by + 1, argb((int)(a * 0.15f), 255, 255, 255));
        ctx.fill(bx, by + bh - 1, bx + bw, by + bh, argb((int)(a * 0.12f), 0, 0, 0));
        // Hover glow
        if (hovered) {
            ctx.fill(bx, by, bx + bw, by + bh, argb((int)(a * 0.08f), 255, 255, 255));
            ctx.fill(bx - 1, by - 1, bx + bw + 1, by, argb((int)(a * 0.15f),
                    am().getDomR(), am().getDomG(), am().getDomB()));
        }
        ctx.text(f, text, bx + bw / 2 - f.width(text) / 2, by + (bh - 8) / 2, cTt(a), true);
    }


    /**
     * Draws the toast and steps its spring. When notifications are off it clears the toast under
     * the lock every frame, so nothing raised meanwhile shows later. The spring step runs under
     * notifLock, and drawing reads the fields after the lock is released.
     */
    private void drawNotif(GuiGraphicsExtractor ctx) {
        if (!TalreMexConfig.showNotifications) {
            synchronized (notifLock) {
                nStart = 0; nType = 0; nOffY = -60f; nVelY = 0f; nVisible = false;
            }
            return;
        }

        if (nType == 0 && !nVisible) return;
        // nStart 0 means there is no active toast, including just after one was cleared.
        if (nStart <= 0) return;

        // ── Spring physics integrated here (not in updateAnimations) ──
        // The render thread writes the toast too, so it takes the lock as the other writers do:
        // a toast raised meanwhile is not overwritten by this frame's step or reset.
        long el;
        synchronized (notifLock) {
            el = System.currentTimeMillis() - nStart;
            float targetY;
            // The toast stays for its first 4200 ms; after that the target moves up to -60 and the
            // toast slides out.
            if (el > N_DUR - 800) { nVisible = false; targetY = -60f; } else { nVisible = true; targetY = 0f; }

            // td is in ticks at 20/sec; convert to seconds and integrate
            float subDt = (lastTd / 20f) / SPRING_STEPS;
            // At lastTd 1, each sub-step is 0.05 / 12 ≈ 0.0042 s.
            for (int s = 0; s < SPRING_STEPS; s++) {
                float fy = NOTIF_SPRING_K * (targetY - nOffY) - NOTIF_SPRING_D * nVelY;
                nVelY += fy * subDt;
                nOffY += nVelY * subDt;
            }

            // Removal happens only after the retreat has carried the toast past -55, so it leaves
            // by sliding rather than vanishing.
            if (!nVisible && nOffY < -55f) {
                nStart = 0; nType = 0; nOffY = -60f; nVelY = 0f; return;
            }
        }

        // Alpha fade (separate from spring — controls opacity, spring controls Y)
        float fadeProgress = Math.min(1f, el / 300f);
        int a = Math.max(0, Math.min(255, (int)(fadeProgress * TalreMexConfig.hudOpacity * 255f)));

        Font f = Minecraft.getInstance().font;
        int sw = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        String l1, l2, l3;
        // Heading and lines per type. Only type 1 has a third line, and only when its artist is
        // non-empty. Copying (doAction id 11) reuses type 1, so its heading is the new-song one.
        if (nType == 1)       { l1 = I18n.t("notif.newsong");      l2 = nTitle;                    l3 = nArtist; }
        else if (nType == 2)  { l1 = I18n.t("notif.reconnecting");  l2 = nMsg;   l3 = ""; }
        else if (nType == 3)  { l1 = I18n.t("notif.restored");     l2 = nMsg;   l3 = ""; }
        else if (nType == 4)  { l1 = I18n.t("notif.paused");       l2 = nMsg;   l3 = ""; }
        else if (nType == 5)  { l1 = I18n.t("notif.resumed");      l2 = nMsg;   l3 = ""; }
        else if (nType == 6)  { l1 = I18n.t("notif.switching");    l2 = nArtist;                   l3 = ""; }
        else if (nType == 7)  { l1 = I18n.t("notif.connecting");   l2 = nArtist;                   l3 = ""; }
        else if (nType == 8)  { l1 = nTitle;                       l2 = nArtist;                   l3 = ""; }
        else return;

        // Wide adaptive width
        int nw = Math.max(140, Math.max(f.width(l1),
                Math.max(f.width(l2), f.width(l3))) + PADDING * 6);
        // Width is at least 140 px, otherwise the widest line plus 30 px, so a 200 px title gives
        // 230. Height is 52 with a third line, otherwise 40.
        int nh = l3.isEmpty() ? 40 : 52;
        int nx = sw / 2 - nw / 2;
        // The base is 16 px from the top. While the top bar shows a titled song, the toast moves
        // below the bar: 4 + 24 + 14 = 42, plus the quote strip and 6 px, so 60 with the strip
        // fully open.
        int notifBaseY = 16;
        if (TalreMexConfig.showBossBar) {
            SongInfo curSong = currentSong();
            if (curSong != null && !curSong.getTitle().isEmpty()) {
                int barBot = 4 + 24 + 14;
                int quoteH = Math.round(QUOTE_H * quoteAnim);
                notifBaseY = barBot + quoteH + 6;
            }
        }
        int ny = notifBaseY + Math.round(nOffY);

        // Status-like types get gray chrome; song, restored, paused and resumed toasts use the
        // album palette.
        boolean grayNotif = nType == 2 || nType == 6 || nType == 7 || nType == 8;
        int bgA  = (int)(a * 0.92f);
        int bdA  = (int)(a * 0.9f);
        int nBgR = grayNotif ? 28 : 20,  nBgG = grayNotif ? 28 : 20,  nBgB = grayNotif ? 32 : 26;
        int nBdR = grayNotif ? 70 : am().getDomR(), nBdG = grayNotif ? 70 : am().getDomG(), nBdB = grayNotif ? 75 : am().getDomB();
        // A fill 1 px larger behind the body forms the outline.
        ctx.fill(nx-1, ny-1, nx+nw+1, ny+nh+1, argb((int)(a*0.75f), 8, 8, 10));
        ctx.fill(nx, ny, nx+nw, ny+nh, argb(bgA, nBgR, nBgG, nBgB));
        ctx.fill(nx, ny, nx+nw, ny+2, argb(bdA, nBdR, nBdG, nBdB));
        ctx.fill(nx, ny+nh-1, nx+nw, ny+nh, argb((int)(bdA*0.4f), nBdR, nBdG, nBdB));
        ctx.fill(nx, ny, nx+1, ny+nh, argb((int)(bdA*0.4f), nBdR, nBdG, nBdB));
        ctx.fill(nx+nw-1, ny, nx+nw, ny+nh, argb((int)(bdA*0.3f), nBdR, nBdG, nBdB));

        float blink = 0.6f + 0.4f * (float)Math.sin(phase * 1.2f);
        int ic = (int)(a * blink);
        // Types 6 and 7, and any unlisted type, use the plain note.
        String icon = nType == 1 ? "♫" : nType == 2 ? "⚠" : nType == 3 ? "✔" : nType == 4 ? "⏸" : nType == 5 ? "▶" : nType == 8 ? "⬆" : "♪";
        ctx.text(f, icon, nx + PADDING + 3, ny + (nh - 8) / 2, argb(ic, nBdR, nBdG, nBdB), true);

        int textX = nx + PADDING + 17;
        ctx.text(f, l1, textX, ny + 6, argb(a, 255, 255, 255), true);
        ctx.text(f, l2, textX, ny + 20,
                grayNotif ? argb(a, 180, 180, 185) : argb(a, Math.min(255, am().getVibR() + 60), Math.min(255, am().getVibG() + 60), Math.min(255, am().getVibB() + 60)),
                true);
        if (!l3.isEmpty())
            ctx.text(f, l3, textX, ny + 34,
                    grayNotif ? argb(a, 160, 160, 165) : argb(a, Math.min(255, am().getVibR() + 40), Math.min(255, am().getVibG() + 40), Math.min(255, am().getVibB() + 40)), true);
    }

    /**
     * The left and top edges use the dominant color and the right and bottom the darker cBd2,
     * giving a bevel. The notes are drawn last, over the body only.
     */
    private void bg(GuiGraphicsExtractor ctx, int x, int y, int w, int h, int a) {
        // bg
        ctx.fill(x, y + HEADER_HEIGHT, x+w, y+h, cBg(a));
        // hdr
        ctx.fill(x, y, x+w, y+HEADER_HEIGHT, cHdr(a));
        ctx.fill(x, y+HEADER_HEIGHT-1, x+w, y+HEADER_HEIGHT, cBd((int)(a*0.5f)));
        // border
        ctx.fill(x, y, x+1, y+h, cBd(a));
        ctx.fill(x+w-1, y, x+w, y+h, cBd2(a));
        ctx.fill(x, y+h-1, x+w, y+h, cBd2(a));
        ctx.fill(x, y, x+w, y+1, cBd(a));
        // floating musical notes
        bgNotes(ctx, x, y + HEADER_HEIGHT, w, h - HEADER_HEIGHT, a);
    }

    /**
     * Background notes at fixed spots derived from i · 7919, so positions stay put between frames.
     * For w = 250, note 1 lands at x + 8 + (293003 mod 234) = x + 43 and y + 4 + (419707 mod 190)
     * = y + 191, so it only appears in bodies taller than 193 px, such as the settings view. Note
     * 0 sits at (x + 8, y + 4).
     */
    private void bgNotes(GuiGraphicsExtractor ctx, int x, int y, int w, int h, int a) {
        String[] syms = {"♪", "♫", "♩", "♬"};
        Font f = Minecraft.getInstance().font;
        long now = System.currentTimeMillis();
        for (int i = 0; i < 8; i++) {
            // Deterministic pseudo-random position per note
            int seed = i * 7919;
            int nx = x + 8 + (seed * 37) % Math.max(1, w - 16);
            int ny = y + 4 + (seed * 53) % Math.max(1, 190);
            if (ny < y + h - 2) {
                // Gentle blink: per-note phase offset
                float blink = 0.1f + 0.15f * (float)Math.sin(now / (700f + i * 150f) + i * 1.3f);
                int na = (int)(a * blink);
                if (na < 5) continue;
                ctx.text(f, syms[i % syms.length], nx, ny,
                        argb(na, am().getDomR(), am().getDomG(), am().getDomB()), false);
            }
        }
    }

    private void hdr(GuiGraphicsExtractor ctx, int x, int y, int a) {
        Font f = Minecraft.getInstance().font;
        // The glow factor oscillates between 0.7 and 1.0.
        float glow = 0.85f + 0.15f * (float)Math.sin(phase * 2.0f);
        int gc = argb((int)(a*glow), Math.min(255, am().getVibR()+60), Math.min(255, am().getVibG()+60), Math.min(255, am().getVibB()+60));
        // Music note icon before station name
        ctx.text(f, "♪", x + PADDING, y + 6,
                argb((int)(a*glow), am().getDomR(), am().getDomG(), am().getDomB()), true);
        String radioName;
        switch (TalreMexConfig.station) {
            case LISTEN_MOE: radioName = "Listen.moe"; break;
            case RAINWAVE:   radioName = "Rainwave"; break;
            case SPOTIFY:    radioName = "Spotify"; break;
            default:         radioName = "Gensokyo Radio"; break;
        }
        // The dot count changes every 400 ms while a switch is pending.
        if (stationSwitching) {
            int dotCnt = (int)(System.currentTimeMillis()/400 % 4);
            String dots = ".".repeat(dotCnt);
            radioName = radioName + " " + dots;
        }
        ctx.text(f, radioName, x + PADDING + 9, y + 6, gc, true);
        // Accent underline gradient under station name
        int nameW = f.width(radioName);
        // One 1 px column per text pixel, with alpha falling from 20% to 0 across the name.
        for (int px = 0; px < nameW; px++) {
            float t = (float) px / nameW;
            int la = (int)(a * 0.2f * (1f - t));
            ctx.fill(x + PADDING + 9 + px, y + 16, x + PADDING + 10 + px, y + 17,
                    argb(la, am().getDomR(), am().getDomG(), am().getDomB()));
        }
        // Small gear icon in header when in settings mode
        if (settingsBlend > 0.5f) {
            String gear = "⚙";
            ctx.text(f, gear, x + PADDING + 9 + nameW + 4, y + 6,
                    cTv((int)(a * settingsBlend)), true);
        }
        // Floating music notes in header for extra accent
        String[] hdrNotes = {"♩", "♪", "♫", "♬"};
        long now = System.currentTimeMillis();
        // The notes move 12 px further right when the gear shows, so they clear it.
        int noteX = x + PADDING + 9 + nameW + (settingsBlend > 0.5f ? 16 : 4);
        for (int i = 0; i < hdrNotes.length; i++) {
            // Notes blink only when the panel is nearly opaque; during fades they take the panel
            // alpha unchanged.
            float blink = a > 200 ? 0.25f + 0.35f * (float)Math.sin(now / (500f + i * 180f) + i * 1.1f) : 1f;
            int na = (int)(a * blink);
            ctx.text(f, hdrNotes[i], noteX + i * 8, y + 6,
                    argb(na, am().getDomR(), am().getDomG(), am().getDomB()), true);
        }

        RadioStreamService svc = RadioStreamService.getInstance();
        boolean isMuted        = TalreMexConfig.volume < 0.01f;
        boolean isSpotifyPlaying = TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY
                && SpotifyLocalService.getInstance().isSpotifyPlaying();
        // Muted takes precedence. Otherwise the play icon shows when the stream plays with a
        // connection or external playback, or when Spotify plays, and pause bars show in all other
        // cases. Alpha follows the same order: 50% muted, 35% stopped, otherwise pulsing between
        // 20% and 100%.
        String stateIcon = isMuted ? "🔇"
                : (svc.isPlaying() && (svc.isExternalPlayback() || svc.getConnectionOk()))
                || isSpotifyPlaying ? "▶" : "❚❚";
        int stateA = isMuted ? (int)(a*0.5f)
                : (!svc.isPlaying() && !isSpotifyPlaying) ? (int)(a*0.35f)
                : (int)(a*(0.6f + 0.4f*Math.sin(phase)));
        ctx.text(f, stateIcon, x + HUD_WIDTH - f.width(stateIcon) - 4, y + 6,
                argb(stateA, am().getVibR(), am().getVibG(), am().getVibB()), true);
    }

    /**
     * Album-art square; below alpha 30 only the background shows. During a crossfade the old cover
     * is darkened by (1 - p) · 200, and the new one is drawn over it with a dark cover of 200 - p
     * · 200, so at p = 0.25 both overlays are 150. With art ready, the cover is dimmed toward the
     * dark swatch as panel alpha drops below 200; with no art, a faint note is shown.
     */
    private void art(GuiGraphicsExtractor ctx, int x, int y, int a) {
        ctx.fill(x, y, x+ART_SIZE, y+ART_SIZE, cBg(a));

        if (a < 30) return;

        if (am().isArtFading() && am().getOldArtId() != null) {
            // Smooth crossfade: render old art full, then new art with growing alpha
            float p = am().getArtFadeProgress();
            Identifier oldId = am().getOldArtId();
            if (p < 1f) {
                ctx.blit(RenderPipelines.GUI_TEXTURED, oldId, x, y, 0f, 0f, ART_SIZE, ART_SIZE, ART_SIZE, ART_SIZE);
                // Fading old art — increasing dark overlay
                int fadeOver = (int)((1-p)*200f);
                ctx.fill(x, y, x+ART_SIZE, y+ART_SIZE, argb(fadeOver, am().getDkR(), am().getDkG(), am().getDkB()));
            }
            if (am().isArtReady() && p > 0f) {
                Identifier newId = am().getAlbumArtId();
                int newA = (int)(p * 200f);
                if (newA > 10) {
                    ctx.blit(RenderPipelines.GUI_TEXTURED, newId, x, y, 0f, 0f, ART_SIZE, ART_SIZE, ART_SIZE, ART_SIZE);
                    int coverA = Math.max(0, 200 - newA);
                    ctx.fill(x, y, x+ART_SIZE, y+ART_SIZE, argb(coverA, am().getDkR(), am().getDkG(), am().getDkB()));
                }
            }
        } else if (am().isArtReady()) {
            Identifier id = am().getAlbumArtId();
            if (id != null) {
                ctx.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0f, 0f, ART_SIZE, ART_SIZE, ART_SIZE, ART_SIZE);
                int dimA = Math.max(0, 200 - a);
                if (dimA > 0) ctx.fill(x, y, x+ART_SIZE, y+ART_SIZE, argb(dimA, am().getDkR(), am().getDkG(), am().getDkB()));
            } else {
                ctx.fill(x, y, x+ART_SIZE, y+ART_SIZE, argb(a, am().getDkR(), am().getDkG(), am().getDkB()));
            }
        } else {
            Font f = Minecraft.getInstance().font;
            String noArt = "♪";
            int tx = x + ART_SIZE/2 - f.width(noArt)/2, ty = y + ART_SIZE/2 - 4;
            ctx.text(f, noArt, tx, ty, argb((int)(a*0.4f), am().getVibR(), am().getVibG(), am().getVibB()), true);
        }
    }

    /**
     * Smaller cover for the top bar. It takes the same three paths as art, clipped to the square
     * with a scissor, and uses 200 · opacity in place of the fixed 200 for its overlays.
     */
    private void bossBarArt(GuiGraphicsExtractor ctx, int x, int y, int s, float op) {
        int a = (int)(200f * op);
        ctx.fill(x, y, x+s, y+s, cBg(a));
        if (a < 30) return;
        ctx.enableScissor(x, y, x+s, y+s);
        if (am().isArtFading() && am().getOldArtId() != null) {
            float p = am().getArtFadeProgress();
            if (p < 1f) {
                ctx.blit(RenderPipelines.GUI_TEXTURED, am().getOldArtId(), x, y, 0f, 0f, s, s, s, s);
                int fadeOver = (int)((1-p)*a);
                ctx.fill(x, y, x+s, y+s, argb(fadeOver, am().getDkR(), am().getDkG(), am().getDkB()));
            }
            if (am().isArtReady() && p > 0f) {
                Identifier newId = am().getAlbumArtId();
                int newA = (int)(p*a);
                if (newA > 10 && newId != null) {
                    ctx.blit(RenderPipelines.GUI_TEXTURED, newId, x, y, 0f, 0f, s, s, s, s);
                    int coverA = Math.max(0, a - newA);
                    if (coverA > 0) ctx.fill(x, y, x+s, y+s, argb(coverA, am().getDkR(), am().getDkG(), am().getDkB()));
                }
            }
        } else if (am().isArtReady()) {
            Identifier id = am().getAlbumArtId();
            if (id != null) {
                ctx.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0f, 0f, s, s, s, s);
                int dimA = Math.max(0, 200 - a);
                if (dimA > 0) ctx.fill(x, y, x+s, y+s, argb(dimA, am().getDkR(), am().getDkG(), am().getDkB()));
            } else {
                ctx.fill(x, y, x+s, y+s, argb(a, am().getDkR(), am().getDkG(), am().getDkB()));
            }
        } else {
            Font f = Minecraft.getInstance().font;
            ctx.text(f, "♪", x+s/2-f.width("♪")/2, y+s/2-3, argb((int)(a*0.4f), am().getVibR(), am().getVibG(), am().getVibB()), true);
        }
        ctx.disableScissor();
    }

    /**
     * Up to four text lines at 11 px spacing beside the art, with widths capped by tr at 100–110
     * px to fit the column. Spotify shows the album as the third line. Radio shows the circle,
     * then the album with the year in brackets when known.
     */
    private void info(GuiGraphicsExtractor ctx, int x, int y, SongInfo s, int a) {
        Font f = Minecraft.getInstance().font;
        boolean isSpotify = TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY;
        ctx.text(f, tr(s.getTitle(), 100), x, y, cTt(a), true);
        ctx.text(f, tr(s.getArtist(), 110), x, y+11, cTv(a), true);
        if (isSpotify) {
            if (!s.getAlbum().isEmpty())
                ctx.text(f, tr(s.getAlbum(), 100), x, y+22, cTc(a), true);
        } else {
            ctx.text(f, tr(s.getCircle(), 100), x, y+22, cTc(a), true);
            if (!s.getAlbum().isEmpty()) {
                String al = tr(s.getAlbum(), 80);
                String yr = !s.getYear().isEmpty() ? " ["+s.getYear()+"]" : "";
                ctx.text(f, al+yr, x, y+33, cTl(a), true);
            }
        }
    }

    /**
     * Without art the column is wider (140–150 px). Radio merges circle and album on one line,
     * separated by a middle dot and trimmed to 60 and 50 px, plus the year when present.
     */
    private void compactInfo(GuiGraphicsExtractor ctx, int x, int y, SongInfo s, int a) {
        Font f = Minecraft.getInstance().font;
        boolean isSpotify = TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY;
        ctx.text(f, tr(s.getTitle(), 140), x, y, cTt(a), true);
        ctx.text(f, tr(s.getArtist(), 150), x, y+11, cTv(a), true);
        if (isSpotify) {
            if (!s.getAlbum().isEmpty())
                ctx.text(f, tr(s.getAlbum(), 140), x, y+22, cTc(a), true);
        } else {
            String line3 = s.getCircle();
            if (!s.getAlbum().isEmpty()) {
                line3 = tr(s.getCircle(), 60) + " \u00B7 " + tr(s.getAlbum(), 50);
                if (!s.getYear().isEmpty()) line3 += " ["+s.getYear()+"]";
            } else {
                line3 = tr(s.getCircle(), 140);
            }
            ctx.text(f, line3, x, y+22, cTc(a), true);
        }
    }

    /**
     * Three equal buttons with 4 px gaps: for w = 240 each is (240 - 8) / 3 = 77 px wide, at
     * offsets 0, 81 and 162. Their ids 19–21 are the only ones handleClick accepts while settings
     * are closed, and the waiting and ad-break views draw them too.
     */
    private void spotifyControls(GuiGraphicsExtractor ctx, int x, int y, int w, int a) {
        Font f = Minecraft.getInstance().font;
        double[] mp = getMousePos();
        double mx = mp[0], my = mp[1];
        int gap = 4;
        int ctrlBtnW = (w - gap * 2) / 3;
        int bx1 = x, bx2 = x + ctrlBtnW + gap, bx3 = x + (ctrlBtnW + gap) * 2;
        int btnH = 16;
        boolean h1 = inRect(mx, my, bx1, y, ctrlBtnW, btnH);
        boolean h2 = inRect(mx, my, bx2, y, ctrlBtnW, btnH);
        boolean h3 = inRect(mx, my, bx3, y, ctrlBtnW, btnH);
        SpotifyLocalService spSvc = SpotifyLocalService.getInstance();
        String ppIcon = spSvc.isSpotifyPlaying() ? "⏸" : "▶";

        drawSpotifyBtn(ctx, f, bx1, y, ctrlBtnW, btnH, "⏮", a, h1);
        drawSpotifyBtn(ctx, f, bx2, y, ctrlBtnW, btnH, ppIcon, a, h2);
        drawSpotifyBtn(ctx, f, bx3, y, ctrlBtnW, btnH, "⏭", a, h3);

        clickZones.add(new int[]{bx1, y, ctrlBtnW, btnH, 19});
        clickZones.add(new int[]{bx2, y, ctrlBtnW, btnH, 20});
        clickZones.add(new int[]{bx3, y, ctrlBtnW, btnH, 21});
    }

    private void drawSpotifyBtn(GuiGraphicsExtractor ctx, Font f, int bx, int by, int bw, int bh,
                         String icon, int a, boolean hovered) {
        int bgA = hovered ? (int)(a * 0.65f) : (int)(a * 0.35f);
        int bgR = hovered ? am().getVibR() : am().getMidR();
        int bgG = hovered ? am().getVibG() : am().getMidG();
        int bgB = hovered ? am().getVibB() : am().getMidB();
        ctx.fill(bx, by, bx + bw, by + bh, argb(bgA, bgR, bgG, bgB));
        ctx.fill(bx, by, bx + bw, by + 1, argb((int)(a * 0.15f), 255, 255, 255));
        ctx.text(f, icon, bx + bw / 2 - f.width(icon) / 2, by + 4, cTt(a), true);
    }

    /**
     * Five hearts: a full one for each whole point, a half one when the fraction is at least 0.25,
     * and empty ones otherwise, so 3.4 gives three full, one half and one empty. The numeric
     * rating and the current song's times-rated count follow.
     */
    private void rating(GuiGraphicsExtractor ctx, int x, int y, double r, int a) {
        Font f = Minecraft.getInstance().font;
        int fl = (int) r;
        boolean hf = (r - fl) >= 0.25;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            if (i < fl) sb.append("\u2764");
            else if (i == fl && hf) sb.append("\u2665");
            else sb.append("\u2661");
        }
        int hR = Math.min(255, am().getDomR() + 80), hG = Math.max(0, am().getDomG() - 40), hB = Math.max(0, am().getDomB() - 40);
        ctx.text(f, sb.toString(), x, y, argb(a, hR, hG, hB), true);
        SongInfo song = currentSong();
        if (r > 0 || (song != null && song.getTimesRated() > 0)) {
            String info = "";
            if (r > 0) info = String.format("%.1f/5", r);
            if (song != null && song.getTimesRated() > 0)
                info += (info.isEmpty() ? "" : "  ") + "\u2605"+song.getTimesRated();
            ctx.text(f, info, x+f.width(sb.toString())+4, y, cTc(a), true);
        }
    }

    private void vis(GuiGraphicsExtractor ctx, int x, int y, int w, int h, int a) {
        if (!RadioStreamService.getInstance().isPlaying()) return;
        visBars(ctx, x, y, w, h, a);
    }

    /**
     * Spectrum bars from the stream's band and peak arrays, each read for BANDS entries. Height is
     * 0.85 · value + 0.05, clamped to 0.04..1, so a value of 0.5 gives 0.475 · 16 = 7 px. Colors
     * cycle through the album palette by index, and the palette size is floored at 1 for the
     * modulo.
     */
    private void visBars(GuiGraphicsExtractor ctx, int x, int y, int w, int h, int a) {
        float[] bands = RadioStreamService.getInstance().getBands();
        float[] peaks = RadioStreamService.getInstance().getPeaks();
        int n = RadioStreamService.BANDS;
        float bw = (float) w / n;
        float gap = 1.5f;
        int dw = Math.max(1, (int)(bw - gap));
        int ps = Math.max(1, am().getPalSize());

        for (int i = 0; i < n; i++) {
            float val = bands[i];
            double hs = val * 0.85 + 0.05;
            hs = Math.max(0.04, Math.min(1.0, hs));
            int bh = Math.max(1, (int)(h * hs));
            int bx = x + (int)(i * bw) + 1;
            int by = y + h - bh;

            int pi = i % ps;
            int r = am().getPalR(pi), g = am().getPalG(pi), b = am().getPalB(pi);
            ctx.fill(bx, by, bx + dw, y + h, argb((int)(a * 0.8f), r, g, b));
            ctx.fill(bx, by, bx + dw, by + 1, argb(cl((int)(a * 0.95f)), cl(r + 50), cl(g + 40), cl(b + 30)));
            float pk = peaks[i];
            int peakY = y + h - Math.max(1, (int)(h * Math.min(1f, pk * 0.85f + 0.05f)));
            // The peak cap is drawn only when it sits at least 2 px above the bar top, so it never
            // merges into the bar.
            if (peakY < by - 2) {
                // Bright cap
                int pc = argb((int)(a * 0.8f), cl(r + 30), cl(g + 30), cl(b + 30));
                ctx.fill(bx, peakY, bx + dw, peakY + 1, pc);
                // Mini glow above
                int glowC = argb((int)(a * 0.3f), cl(r + 60), cl(g + 50), cl(b + 40));
                ctx.fill(bx - 1, peakY - 1, bx + dw + 1, peakY + 2, glowC);
            }
        }
    }

    /**
     * Progress row: a track with either a pulsing fill for live streams (duration 0 or less) or a
     * gradient fill up to the song's progress. Spotify also gets a hover time preview and a seek
     * zone. A time box sits right-aligned under the track.
     */
    private void bar(GuiGraphicsExtractor ctx, int x, int y, int w, SongInfo s, int a) {
        int bh = 5;
        boolean isSpotify = TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY;
        boolean canSeek = isSpotify && s.getDuration() > 0;
        // Spotify with a known duration is seekable and gets the taller track.
        if (canSeek) bh = 8; // taller for interaction

        // The time box is right-aligned to the panel: from drawSongView, x - PADDING and
        // w + 2·PADDING span the full 250 px HUD width.
        int hwX = x - PADDING, hwW = w + PADDING * 2;
        boolean live = s.getDuration() <= 0;
        boolean isPaused = isSpotify && SpotifyLocalService.getInstance().isSpotifyPaused();

        ctx.fill(x, y, x+w, y+bh, argb((int)(a*0.15f), 50, 50, 55));
        ctx.fill(x, y+bh-1, x+w, y+bh, argb((int)(a*0.08f), 0, 0, 0));

        int r = am().getPalR(0), g = am().getPalG(0), b = am().getPalB(0);

            if (live) {
                // The live fill width pulses between 40% and 100% of the track, about one cycle
                // every 2.5 s.
                float pulse = 0.4f + 0.6f * (float)(0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 400.0));
                int fw = (int)(w * pulse);
                for (int col = 0; col < fw; col++) {
                    float t = (float) col / w;
                    float fade = 1f - t;
                    int bc = argb((int)(a * 0.7f * fade), cl((int)(r * pulse)), cl((int)(g * pulse)), cl((int)(b * pulse)));
                    ctx.fill(x + col, y, x + col + 1, y + bh, bc);
                }
                ctx.fill(x, y, x + Math.min(fw, w), y + 1, argb((int)(a * 0.3f), 255, 255, 255));
            } else {
                float p = s.getProgress();
                // Example: w = 240 and a progress of 0.3 give a 72 px fill.
                int fw = (int)(w * p);
                if (fw > 0) {
                    for (int col = 0; col < fw; col++) {
                        float t = (float) col / w;
                        // Brightness ramps left to right from 0.5 to 1.0. When paused it is
                        // dimmer, and alpha is divided by 6.
                        float bright = isPaused ? (0.4f + 0.2f * t) : (0.5f + 0.5f * t);
                        int alphaM = isPaused ? 6 : 1;
                        int bc = argb((int)(a * 0.85f / alphaM), cl((int)(r * bright)), cl((int)(g * bright)), cl((int)(b * bright)));
                        ctx.fill(x + col, y, x + col + 1, y + bh, bc);
                    }
                    if (!isPaused) ctx.fill(x, y, x + fw, y + 1, argb((int)(a * 0.4f), 255, 255, 255));
                    // Knob half-width: 4 px when seekable, 2 px when paused, 3 px otherwise.
                    int dotR = canSeek ? 4 : (isPaused ? 2 : 3);
                    ctx.fill(x + fw - dotR, y - 1, x + fw + dotR, y + bh + 1, argb((int)(a * (isPaused ? 0.5f : 0.9f)), cl(r + 40), cl(g + 30), cl(b + 20)));
                    if (!isPaused && !canSeek) ctx.fill(x + fw - 1, y + 1, x + fw + 1, y + bh - 1, argb((int)(a * 0.6f), 255, 255, 255));
                    if (canSeek) ctx.fill(x + fw - 2, y + 2, x + fw + 2, y + bh - 2, argb((int)(a * 0.8f), 255, 255, 255));
                }
                // Paused bars that cannot seek get a blinking marker at the fill end.
                if (isPaused && fw > 0 && !canSeek) {
                    float blink = 0.3f + 0.7f * (float)(0.5 + 0.5 * Math.sin(phase * 3.0f));
                    ctx.fill(x + fw - 1, y - 2, x + fw + 1, y + bh + 2, argb((int)(a * blink), 200, 200, 205));
                }
            }

        if (canSeek) {
            double[] mp = getMousePos();
            boolean hover = mp[0] >= x && mp[0] <= x + w && mp[1] >= y - 2 && mp[1] <= y + bh + 2;
            if (hover) {
                ctx.fill(x, y, x + w, y + 1, argb((int)(a * 0.15f), 255, 255, 255));
                // Example: for a 180 s song with the cursor 60 px into a 240 px bar, 0.25 · 180 =
                // 45 s, shown as 0:45. The label is clamped to stay within the bar.
                float hoverPos = (float)((mp[0] - x) / w);
                long hoverMs = (long)(hoverPos * s.getDuration() * 1000f);
                long hoverSec = hoverMs / 1000;
                String hoverTime = formatTime(hoverSec);
                int htw = Minecraft.getInstance().font.width(hoverTime);
                int htx = (int)mp[0] - htw / 2;
                htx = Math.max(x, Math.min(x + w - htw, htx));
                ctx.text(Minecraft.getInstance().font, hoverTime, htx, y - 11,
                        argb((int)(a * 0.9f), 220, 220, 225), true);
                ctx.fill(htx - 2, y - 12, htx + htw + 2, y - 2,
                        argb((int)(a * 0.4f), am().getDkR(), am().getDkG(), am().getDkB()));
            }
            // The seek zone extends 2 px above and below the track, matching the hover test.
            seekZone = new double[]{x, y - 2, w, bh + 4};
        } else if (!isSpotify) {
            seekZone = null;
        }

            Font f = Minecraft.getInstance().font;
            String ts;
            // Live streams show only elapsed time, for example 125 s as 2:05.
            if (live) {
                int elapsed = s.getElapsedSeconds();
                int eM = elapsed / 60;
                int eS = elapsed % 60;
                ts = String.format("%d:%02d", eM, eS);
            } else {
                ts = s.getFormattedTime();
            }
            if (isPaused && !ts.isEmpty()) {
                ts = "⏸ " + ts;
            }

            if (!ts.isEmpty()) {
                // The box is text width + 12 by 15 px, placed 4 px below the track, with its right
                // edge 1 px inside the panel because hwX + hwW equals the panel's right side.
                int tw = f.width(ts);
                int px = 6, py = 3;
                int boxW = tw + px * 2;
                int boxH = 9 + py * 2;
                int boxLeft = hwX + hwW - boxW - 1;
                int boxTop = y + bh + 4;
                int boxRight = boxLeft + boxW;
                int boxBottom = boxTop + boxH;

                ctx.fill(boxLeft, boxTop, boxRight, boxBottom, argb((int)(a * 0.35f), am().getMidR(), am().getMidG(), am().getMidB()));
                ctx.fill(boxLeft, boxTop, boxRight, boxTop + 1, cBd((int)(a * 0.3f)));
                ctx.fill(boxLeft, boxBottom - 1, boxRight, boxBottom, cBd2((int)(a * 0.2f)));
                ctx.fill(boxLeft, boxTop, boxLeft + 1, boxBottom, cBd((int)(a * 0.25f)));
                ctx.fill(boxRight - 1, boxTop, boxRight, boxBottom, cBd2((int)(a * 0.25f)));
                ctx.text(f, ts, boxLeft + px, boxTop + py, argb((int)(a * 0.95f), 230, 230, 235), true);
            }
    }
    /**
     * Bottom strip: codec and bitrate for the game's own stream, then listener info shifted right
     * past them, and key hints right-aligned using the current bindings.
     */
    private void bottomPanel(GuiGraphicsExtractor ctx, int x, int py, int a, SongInfo song) {
        // DK background
        ctx.fill(x+2, py, x+HUD_WIDTH-2, py+BOTTOM_HEIGHT-1, argb((int)(a*0.9f), am().getDkR(), am().getDkG(), am().getDkB()));
        // Mid tint overlay
        ctx.fill(x+2, py, x+HUD_WIDTH-2, py+BOTTOM_HEIGHT-1, argb((int)(a*0.35f), am().getMidR(), am().getMidG(), am().getMidB()));
        // Accent top
        ctx.fill(x+2, py, x+HUD_WIDTH-2, py+1, cBd((int)(a*0.3f)));

        Font f = Minecraft.getInstance().font;
        RadioStreamService svc = RadioStreamService.getInstance();
        int textX = x + PADDING + 2;
        if (svc.isPlaying() && !svc.isExternalPlayback() && svc.getStreamCodec() != null && !svc.getStreamCodec().isEmpty()) {
            String codecTxt = svc.getStreamCodec() +
                    (svc.getStreamBitrate() > 0 ? " " + svc.getStreamBitrate() + "kbps" : "");
            ctx.text(f, codecTxt, textX, py + 5, argb((int)(a * 0.35f), am().getVibR(), am().getVibG(), am().getVibB()), true);
            textX += f.width(codecTxt) + 6;
        }
        // Spotify shows the account name. Other stations show the count when it is positive, N/A
        // for Listen.moe without a count, and an ellipsis otherwise.
        if (TalreMexConfig.showListeners && song != null) {
            if (TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY) {
                String accName = SpotifyLocalService.getInstance().getAccountName();
                if (!accName.isEmpty()) {
                    String lt = "♫ " + accName;
                    ctx.text(f, lt, textX, py + 5, argb((int)(a*0.5f), am().getVibR(), am().getVibG(), am().getVibB()), true);
                }
            } else if (song.getListeners() > 0) {
                String lt = "♫ "+song.getListeners()+I18n.t("listeners.online");
                ctx.text(f, lt, textX, py + 5, argb((int)(a*0.5f), am().getVibR(), am().getVibG(), am().getVibB()), true);
            } else if (TalreMexConfig.station == TalreMexConfig.RadioStation.LISTEN_MOE) {
                ctx.text(f, "♫ N/A", textX, py + 5, argb((int)(a*0.45f), am().getVibR(), am().getVibG(), am().getVibB()), true);
            } else {
                ctx.text(f, "♫ ...", textX, py + 5, argb((int)(a*0.45f), am().getVibR(), am().getVibG(), am().getVibB()), true);
            }
        }
        String tn = bindName(kToggle), cn = bindName(kConfig);
        String hn = "[" + tn + " " + I18n.t("key.hide") + "] [" + cn + " " + I18n.t("key.settings") + "]";
        ctx.text(f, hn, x + HUD_WIDTH - PADDING - 2 - f.width(hn), py + 5, cTh(a), true);
    }

    /**
     * Returns the bound key name in upper case, or "?" when it is empty or on failure, so the hint
     * always has text.
     */
    private String bindName(KeyMapping k) {
        try {
            String s = k.getTranslatedKeyMessage().getString();
            if (s == null || s.isEmpty()) return "?";
            return s.toUpperCase();
        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.debug("[bindName] {}", e.getMessage());
            return "?";
        }
    }

    /**
     * Clamps a channel to 0..255 before argb packs it.
     */
    private int cl(int v) { return Math.max(0, Math.min(255, v)); }

    /**
     * Negative input becomes 0; 605 s gives 10:05.
     */
    private String formatTime(long sec) {
        sec = Math.max(0, sec);
        long m = sec / 60;
        long s = sec % 60;
        return m + ":" + (s < 10 ? "0" : "") + s;
    }

    /**
     * Trims one character at a time until the text plus ".." fits maxPx, measuring on every try.
     * It stops at one character even if that is still too wide. Null gives an empty string.
     */
    private String tr(String s, int maxPx) {
        if (s == null) return "";
        Font f = Minecraft.getInstance().font;
        if (f.width(s) <= maxPx) return s;
        while (s.length() > 1 && f.width(s + "..") > maxPx)
            s = s.substring(0, s.length() - 1);
        return s + "..";
    }

    /**
     * isDragging reports whether either slider drag is active.
     */
    public static boolean isVisible()        { return visible; }
    public static boolean isShowSettings()   { return settingsTarget; }
    public static boolean isDragging()       { return draggingSlider || draggingSliderOpacity; }

    /**
     * Per-frame entry. The real-time delta in ticks is capped at 3 (0.15 s), so a stall cannot
     * push animations and springs far ahead.
     */
    public static void renderOnScreen(GuiGraphicsExtractor ctx, int sw, int sh) {
        Minecraft mc = Minecraft.getInstance();
        float td = Math.min(mc.getDeltaTracker().getRealtimeDeltaTicks(), 3f);
        getInstance().renderHud(ctx, td, sw, sh);
    }

    /** Handle mouse click. Returns true if consumed. */
    public static boolean handleClick(double mx, double my) {
        // Tests the last frame's zones in priority order: sliders (only with settings open, with 4
        // px vertical slop), then the seek zone, then click zones. With settings closed only ids
        // 19–21 respond, and a hidden panel consumes nothing.
        if (!visible) return false;
        // Slider drags only while settings are shown
        if (settingsTarget) {
            // Slider drag (volume)
            if (sliderZone != null
                    && mx >= sliderZone[0] && mx <= sliderZone[0] + sliderZone[2]
                    && my >= sliderZone[1] - 4 && my <= sliderZone[1] + sliderZone[3] + 4) {
                updateSliderVol(mx); draggingSlider = true; return true;
            }
            if (sliderZoneOpacity != null
                    && mx >= sliderZoneOpacity[0] && mx <= sliderZoneOpacity[0] + sliderZoneOpacity[2]
                    && my >= sliderZoneOpacity[1] - 4 && my <= sliderZoneOpacity[1] + sliderZoneOpacity[3] + 4) {
                updateSliderOpacity(mx); draggingSliderOpacity = true; return true;
            }
        }
        // Seek bar click
        if (seekZone != null && mx >= seekZone[0] && mx <= seekZone[0] + seekZone[2]
                && my >= seekZone[1] && my <= seekZone[1] + seekZone[3]) {
            // The fraction along the zone is clamped to 0..1, so for a 240 s song a click at 0.5
            // seeks to 120000 ms.
            float pos = (float)((mx - seekZone[0]) / seekZone[2]);
            pos = Math.max(0, Math.min(1, pos));
            SongInfo song = currentSong();
            if (song != null && song.getDuration() > 0) {
                long seekMs = (long)(pos * song.getDuration() * 1000f);
                SpotifyLocalService.getInstance().seekTo(seekMs);
                return true;
            }
        }
        // The first matching rectangle wins, and zones are stored in draw order.
        for (int[] r : clickZones) {
            int actionId = r[4];
            boolean isSpotifyAction = actionId >= 19 && actionId <= 21;
            if (settingsTarget || isSpotifyAction) {
                if (mx >= r[0] && mx <= r[0]+r[2] && my >= r[1] && my <= r[1]+r[3]) {
                    doAction(r[4]); return true;
                }
            }
        }
        return false;
    }

    /** Handle drag movement. Returns true if consumed. */
    public static boolean handleDrag(double mx, double my) {
        // Only x matters, so the pointer may leave the slider vertically during a drag.
        if (draggingSlider || draggingSliderOpacity) {
            if (draggingSlider)        updateSliderVol(mx);
            if (draggingSliderOpacity) updateSliderOpacity(mx);
            return true;
        }
        return false;
    }

    /**
     * Ends any slider drag.
     */
    public static void handleRelease() {
        draggingSlider        = false;
        draggingSliderOpacity = false;
    }

    public static void scrollSettings(int amount) {
    }

    /**
     * Volume popup centred 60 px above the screen centre, with alpha taken from the client's
     * overlay alpha times 200.
     */
    private void drawVolOverlay(GuiGraphicsExtractor ctx, int hx, int hy, int sw, int sh) {
        float va = TalreMexRadioClient.getVolOverlayAlpha();
        if (va < 0.01f) return;
        Font f = Minecraft.getInstance().font;
        int pct = (int)(TalreMexConfig.volume * 100);
        String txt = "♫ " + pct + "%";
        int tw = f.width(txt);
        int bw = tw + 12, bh = 14;
        int cx = sw / 2 - bw / 2;
        int cy = sh / 2 - 60;
        int a = (int)(va * 200f);
        ctx.fill(cx, cy, cx + bw, cy + bh, argb((int)(a * 0.6f), am().getDkR(), am().getDkG(), am().getDkB()));
        ctx.fill(cx, cy, cx + bw, cy + 1, cBd((int)(a * 0.3f)));
        ctx.text(f, txt, cx + 6, cy + 3,
                argb(a, Math.min(255, am().getVibR() + 40), Math.min(255, am().getVibG() + 40), Math.min(255, am().getVibB() + 40)), true);
    }

    /**
     * Maps the pointer to a 0..1 volume across the slider: bx 100, width 228 and mx 214 give 0.5.
     * It writes the config, the stream and the dirty flag, then mirrors the value into the game's
     * sound-source option when RADIO is a SoundSource. The Object cast lets that instanceof
     * pattern compile whatever RADIO's declared type is.
     */
    private static void updateSliderVol(double mx) {
        if (sliderZone == null) return;
        float vol = (float)((mx - sliderZone[0]) / sliderZone[2]);
        vol = Math.max(0f, Math.min(1f, vol));
        TalreMexConfig.volume = vol;
        RadioStreamService.getInstance().setVolume(vol);
        TalreMexConfig.markDirty();
        try {
            if ((Object) TalreMexRadioMod.RADIO instanceof SoundSource src) {
                Minecraft.getInstance().options
                        .getSoundSourceOptionInstance(src).set((double) vol);
            }
        } catch (Exception e) {
            TalreMexRadioMod.LOGGER.debug("[updateSliderVol] {}", e.getMessage());
        }
    }

    private static void updateSliderOpacity(double mx) {
        if (sliderZoneOpacity == null) return;
        float op = (float)((mx - sliderZoneOpacity[0]) / sliderZoneOpacity[2]);
        // The floor of 0.01 keeps the panel from becoming fully transparent. Like the volume
        // slider, this only marks the config dirty, while the toggle actions save at once.
        op = Math.max(0.01f, Math.min(1f, op));
        TalreMexConfig.hudOpacity = op;
        TalreMexConfig.markDirty();
    }

    /**
     * Dispatches a click-zone id. The click sound plays first for every id, including unknown
     * ones.
     */
    private static void doAction(int id) {
        clickSound();
        Minecraft mc = Minecraft.getInstance();
        switch (id) {
            // Play/stop. Stopping halts the metadata pollers (except on Spotify), resets the
            // visualizer and stops RPC. Starting begins RPC, shows the connecting toast (type 7)
            // and the switching dots, and on non-Spotify stations stops all three pollers before
            // starting the configured one.
            case 0: {
                RadioStreamService svc = RadioStreamService.getInstance();
                boolean wasPlaying = svc.isPlaying();
                boolean isSpotifyStation = TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY;
                svc.toggle();
                if (wasPlaying) {
                    if (!isSpotifyStation) {
                        RadioDataService.getInstance().stop();
                        ListenMoeDataService.getInstance().stop();
                        RainwaveDataService.getInstance().stop();
                    }
                    svc.resetVisualizer();
                    DiscordRPCService.getInstance().stop();
                    sfx(1.0f, 0.6f, SoundEvents.NOTE_BLOCK_HAT);
                } else {
                    DiscordRPCService.getInstance().start();
                    stationSwitching   = true;
                    stationSwitchStart = System.currentTimeMillis();
                    String sn;
                    switch (TalreMexConfig.station) {
                        case LISTEN_MOE: sn = "Listen.moe"; break;
                        case RAINWAVE:   sn = "Rainwave"; break;
                        case SPOTIFY:    sn = "Spotify"; break;
                        default:         sn = "Gensokyo Radio"; break;
                    }
                    synchronized (notifLock) {
                        nType = 7; nTitle = I18n.t("notif.connecting"); nArtist = sn;
                        nMsg = sn; nStart = System.currentTimeMillis();
                        nOffY = -60f; nVelY = 0f; nVisible = true;
                    }
                    if (!isSpotifyStation) {
                        RadioDataService.getInstance().stop();
                        ListenMoeDataService.getInstance().stop();
                        RainwaveDataService.getInstance().stop();
                    }
                    // Spotify's service is started only if it is not already running.
                    if (TalreMexConfig.station == TalreMexConfig.RadioStation.LISTEN_MOE) {
                        ListenMoeDataService.getInstance().start();
                    } else if (TalreMexConfig.station == TalreMexConfig.RadioStation.RAINWAVE) {
                        RainwaveDataService.getInstance().start();
                    } else if (TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY) {
                        if (!SpotifyLocalService.getInstance().isRunning()) {
                            SpotifyLocalService.getInstance().start();
                        }
                    } else {
                        RadioDataService.getInstance().start();
                    }
                    sfx(1.0f, 0.5f, SoundEvents.NOTE_BLOCK_PLING);
                }
                break;
            }
            // Display toggles save immediately.
            case 1:
                TalreMexConfig.showAlbumArt = !TalreMexConfig.showAlbumArt;
                TalreMexConfig.save();
                sfx(1.0f, 0.6f, SoundEvents.NOTE_BLOCK_HARP);
                break;
            case 2:
                TalreMexConfig.showProgressBar = !TalreMexConfig.showProgressBar;
                TalreMexConfig.save();
                sfx(0.8f, 0.5f, SoundEvents.NOTE_BLOCK_SNARE);
                break;
            case 3:
                TalreMexConfig.showRating = !TalreMexConfig.showRating;
                TalreMexConfig.save();
                sfx(1.0f, 0.55f, SoundEvents.NOTE_BLOCK_XYLOPHONE);
                break;
            case 4:
                TalreMexConfig.showListeners = !TalreMexConfig.showListeners;
                TalreMexConfig.save();
                sfx(0.9f, 0.5f, SoundEvents.NOTE_BLOCK_COW_BELL);
                break;
            case 5: {
                TalreMexConfig.HudPosition[] v = TalreMexConfig.HudPosition.values();
                // Cycles through the positions in declaration order, wrapping back to the first.
                TalreMexConfig.hudPosition = v[(TalreMexConfig.hudPosition.ordinal() + 1) % v.length];
                TalreMexConfig.save();
                sfx(0.7f, 0.4f, SoundEvents.NOTE_BLOCK_BASEDRUM);
                break;
            }
            case 6: {
                I18n.Lang[] langs = I18n.Lang.values();
                I18n.Lang next = langs[(I18n.getLang().ordinal() + 1) % langs.length];
                I18n.setLang(next);
                // Stored as a language code for the config file.
                TalreMexConfig.language = next == I18n.Lang.RU ? "ru" : "en";
                TalreMexConfig.save();
                sfx(1.0f, 0.5f, SoundEvents.NOTE_BLOCK_FLUTE);
                break;
            }
            // Opens a fixed web page. java.awt.Desktop is reached through reflection, and on any
            // failure the platform opener chosen from os.name is launched instead (rundll32, open
            // or xdg-open).
            case 7: {
                sfx(1.0f, 0.5f, SoundEvents.NOTE_BLOCK_CHIME);
                try {
                    Class<?> cls = Class.forName("java.awt.Desktop");
                    Object desktop = cls.getMethod("getDesktop").invoke(null);
                    cls.getMethod("browse", URI.class)
                            .invoke(desktop, new URI("https://author.example/profile"));
                } catch (Exception e) {
                    TalreMexRadioMod.LOGGER.warn("[doAction] Desktop.browse failed: {}", e.getMessage());
                    try {
                        String os = System.getProperty("os.name").toLowerCase();
                        Runtime rt = Runtime.getRuntime();
                        if (os.contains("win")) {
                            rt.exec(new String[]{"rundll32", "url.dll,FileProtocolHandler",
                                    "https://author.example/profile"});
                        } else if (os.contains("mac")) {
                            rt.exec(new String[]{"open", "https://author.example/profile"});
                        } else {
                            rt.exec(new String[]{"xdg-open", "https://author.example/profile"});
                        }
                    } catch (Exception e2) {
                        TalreMexRadioMod.LOGGER.warn("[doAction] Fallback URL open failed: {}", e2.getMessage());
                    }
                }
                break;
            }
            // Station cycle. The new station is stored first because the start branch below
            // chooses by it. All sources, Spotify included, are stopped; art, history and the
            // cached song are cleared; then only the new station's source is started, the stream
            // is switched and RPC is cleared.
            case 8: {
                TalreMexConfig.RadioStation[] stations = TalreMexConfig.RadioStation.values();
                TalreMexConfig.station = stations[(TalreMexConfig.station.ordinal() + 1) % stations.length];
                stationSwitching   = true;
                stationSwitchStart = System.currentTimeMillis();
                triggerQuote();
                String newStationName;
                switch (TalreMexConfig.station) {
                    case LISTEN_MOE: newStationName = "Listen.moe"; break;
                    case RAINWAVE:   newStationName = "Rainwave"; break;
                    case SPOTIFY:    newStationName = "Spotify"; break;
                    default:         newStationName = "Gensokyo Radio"; break;
                }
                synchronized (notifLock) {
                    nType = 6; nTitle = I18n.t("notif.switching"); nArtist = newStationName;
                    nMsg = newStationName; nStart = System.currentTimeMillis();
                    nOffY = -60f; nVelY = 0f; nVisible = true;
                }
                RadioDataService.getInstance().stop();
                ListenMoeDataService.getInstance().stop();
                RainwaveDataService.getInstance().stop();
                SpotifyLocalService.getInstance().stop();
                AlbumArtManager.getInstance().clear();
                SongHistory.clear();
                lastValidSong = null;
                if (TalreMexConfig.station == TalreMexConfig.RadioStation.LISTEN_MOE) {
                    ListenMoeDataService.getInstance().start();
                } else if (TalreMexConfig.station == TalreMexConfig.RadioStation.RAINWAVE) {
                    RainwaveDataService.getInstance().start();
                } else if (TalreMexConfig.station == TalreMexConfig.RadioStation.SPOTIFY) {
                    SpotifyLocalService.getInstance().start();
                } else {
                    RadioDataService.getInstance().start();
                }
                RadioStreamService.getInstance().switchStation();
                DiscordRPCService.getInstance().update(null);
                TalreMexConfig.save();
                sfx(0.9f, 0.5f, SoundEvents.NOTE_BLOCK_BANJO);
                sfx(1.2f, 0.35f, SoundEvents.NOTE_BLOCK_GUITAR);
                break;
            }
            // Screens open on the game thread via mc.execute. Settings are closed first, so the
            // panel returns to the song view.
            case 9:
                settingsTarget = false;
                mc.execute(() -> {
                    sfx(0.8f, 0.5f, SoundEvents.NOTE_BLOCK_CHIME);
                    sfx(1.2f, 0.35f, SoundEvents.NOTE_BLOCK_BELL);
                    mc.gui.setScreen(ListenStatsScreen.create(mc.gui.screen()));
                });
                break;
            case 10:
                settingsTarget = false;
                mc.execute(() -> {
                    sfx(0.7f, 0.4f, SoundEvents.NOTE_BLOCK_HAT);
                    mc.gui.setScreen(new SongHistoryScreen(null));
                });
                break;
            // Copies the display string to the clipboard and shows it in a type 1 toast.
            case 11: {
                SongInfo clickSong = currentSong();
                if (clickSong == null) break;
                try { Minecraft.getInstance().keyboardHandler.setClipboard(clickSong.getDisplayString()); } catch (Exception e) { TalreMexRadioMod.LOGGER.debug("[doAction] Clipboard failed: {}", e.getMessage()); }
                synchronized (notifLock) {
                    nType = 1; nTitle = I18n.t("notif.copied");
                    nArtist = clickSong.getDisplayString(); nStart = System.currentTimeMillis();
                    nOffY = -60f; nVelY = 0f; nVisible = true;
                }
                sfx(1.0f, 0.5f, SoundEvents.NOTE_BLOCK_PLING);
                break;
            }
            case 12: {
                SongInfo ytSong = currentSong();
                if (ytSong == null) break;
                sfx(0.6f, 0.35f, SoundEvents.NOTE_BLOCK_BELL);
                try {
                    // Artist and title are joined by a space and URL-encoded as UTF-8, so spaces
                    // become '+'.
                    String query = URLEncoder.encode(ytSong.getArtist() + " " + ytSong.getTitle(), "UTF-8");
                    String url = "https://www.youtube.com/results?search_query=" + query;
                    Class<?> cls = Class.forName("java.awt.Desktop");
                    Object desktop = cls.getMethod("getDesktop").invoke(null);
                    cls.getMethod("browse", URI.class).invoke(desktop, new URI(url));
                } catch (Exception e) {
                    TalreMexRadioMod.LOGGER.warn("[doAction] YouTube browse failed: {}", e.getMessage());
                    try {
                        String query = URLEncoder.encode(ytSong.getArtist() + " " + ytSong.getTitle(), "UTF-8");
                        String url = "https://www.youtube.com/results?search_query=" + query;
                        String os = System.getProperty("os.name").toLowerCase();
                        Runtime rt = Runtime.getRuntime();
                        if (os.contains("win")) rt.exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", url});
                        else if (os.contains("mac")) rt.exec(new String[]{"open", url});
                        else rt.exec(new String[]{"xdg-open", url});
                    } catch (Exception e2) {
                        TalreMexRadioMod.LOGGER.warn("[doAction] YouTube fallback failed: {}", e2.getMessage());
                    }
                }
                break;
            }
            // Toggles the favorite. Removal scans the list for the first entry whose first two
            // elements equal the title and artist, and removes it by index.
            case 13: {
                SongInfo favSong = currentSong();
                if (favSong != null) {
                    if (Favorites.contains(favSong.getTitle(), favSong.getArtist())) {
                        List<Object[]> favList = Favorites.getList();
                        for (int fi = 0; fi < favList.size(); fi++) {
                            Object[] fe = favList.get(fi);
                            if (fe[0].equals(favSong.getTitle()) && fe[1].equals(favSong.getArtist())) {
                                Favorites.remove(fi);
                                break;
                            }
                        }
                        sfx(0.8f, 0.5f, SoundEvents.NOTE_BLOCK_BASEDRUM);
                    } else {
                        Favorites.add(favSong);
                        sfx(1.2f, 0.4f, SoundEvents.NOTE_BLOCK_CHIME);
                    }
                }
                break;
            }
            // Rainwave channel cycle: only the Rainwave poller restarts, with the same clearing as
            // a station switch.
            case 14: {
                TalreMexConfig.RainwaveChannel[] channels = TalreMexConfig.RainwaveChannel.values();
                TalreMexConfig.rainwaveChannel =
                        channels[(TalreMexConfig.rainwaveChannel.ordinal() + 1) % channels.length];
                stationSwitching   = true;
                stationSwitchStart = System.currentTimeMillis();
                triggerQuote();
                synchronized (notifLock) {
                    nType = 6; nTitle = I18n.t("notif.switching");
                    nArtist = "Rainwave/" + TalreMexConfig.rainwaveChannelName();
                    nMsg = nArtist; nStart = System.currentTimeMillis();
                    nOffY = -60f; nVelY = 0f; nVisible = true;
                }
                RainwaveDataService.getInstance().stop();
                AlbumArtManager.getInstance().clear();
                SongHistory.clear();
                lastValidSong = null;
                RainwaveDataService.getInstance().start();
                RadioStreamService.getInstance().switchStation();
                DiscordRPCService.getInstance().update(null);
                TalreMexConfig.save();
                sfx(1.0f, 0.5f, SoundEvents.NOTE_BLOCK_GUITAR);
                break;
            }
            // Listen.moe service cycle: the service is also reset between stop and start, with the
            // same clearing as a station switch.
            case 15: {
                TalreMexConfig.ListenMoeService[] svcs = TalreMexConfig.ListenMoeService.values();
                TalreMexConfig.listenMoeService =
                        svcs[(TalreMexConfig.listenMoeService.ordinal() + 1) % svcs.length];
                stationSwitching   = true;
                stationSwitchStart = System.currentTimeMillis();
                triggerQuote();
                synchronized (notifLock) {
                    nType = 6; nTitle = I18n.t("notif.switching");
                    nArtist = "Listen.moe/" + (TalreMexConfig.listenMoeService
                            == TalreMexConfig.ListenMoeService.KPOP ? "K-Pop" : "J-Pop");
                    nMsg = nArtist; nStart = System.currentTimeMillis();
                    nOffY = -60f; nVelY = 0f; nVisible = true;
                }
                ListenMoeDataService.getInstance().stop();
                ListenMoeDataService.getInstance().reset();
                AlbumArtManager.getInstance().clear();
                SongHistory.clear();
                lastValidSong = null;
                ListenMoeDataService.getInstance().start();
                RadioStreamService.getInstance().switchStation();
                DiscordRPCService.getInstance().update(null);
                TalreMexConfig.save();
                sfx(1.1f, 0.5f, SoundEvents.NOTE_BLOCK_HARP);
                break;
            }
            case 16:
                TalreMexConfig.showBossBar = !TalreMexConfig.showBossBar;
                TalreMexConfig.save();
                sfx(0.9f, 0.5f, SoundEvents.NOTE_BLOCK_BELL);
                break;
            // Turning toasts off clears any active one under the lock.
            case 17:
                TalreMexConfig.showNotifications = !TalreMexConfig.showNotifications;
                if (!TalreMexConfig.showNotifications) {
                    synchronized (notifLock) {
                        nStart = 0; nType = 0; nOffY = -60f; nVelY = 0f; nVisible = false;
                    }
                }
                TalreMexConfig.save();
                sfx(0.8f, 0.5f, SoundEvents.NOTE_BLOCK_HAT);
                break;
            // Turning RPC on starts it only when the stream is playing.
            case 18:
                TalreMexConfig.showDiscordRPC = !TalreMexConfig.showDiscordRPC;
                if (!TalreMexConfig.showDiscordRPC) {
                    DiscordRPCService.getInstance().stop();
                } else if (RadioStreamService.getInstance().isPlaying()) {
                    DiscordRPCService.getInstance().start();
                }
                TalreMexConfig.save();
                sfx(1.0f, 0.5f, SoundEvents.NOTE_BLOCK_CHIME);
                break;
            // Spotify transport buttons.
            case 19:
                SpotifyLocalService.getInstance().skipPrevious();
                sfx(0.7f, 0.4f, SoundEvents.NOTE_BLOCK_HAT);
                break;
            case 20:
                SpotifyLocalService.getInstance().togglePlayPause();
                sfx(1.0f, 0.5f, SoundEvents.NOTE_BLOCK_HARP);
                break;
            case 21:
                SpotifyLocalService.getInstance().skipNext();
                sfx(1.2f, 0.4f, SoundEvents.NOTE_BLOCK_HAT);
                break;
            default:
                break;
        }
    }

    /**
     * Plays each event as a UI sound at the given pitch and volume; any exception is swallowed.
     */
    @SafeVarargs
    private static void sfx(float pitch, float volume, Holder<SoundEvent>... events) {
        try {
            SoundManager mgr = Minecraft.getInstance().getSoundManager();
            for (Holder<SoundEvent> e : events)
                mgr.play(SimpleSoundInstance.forUI(e.value(), pitch, volume));
        } catch (Exception ignored) {}
    }

    /**
     * Called on a new song. It resets the marquee state, starts a new quote, updates RPC and
     * caches the song; when notifications are on it also raises a type 1 toast with the title and
     * artist.
     */
    public static void onSongChanged() {
        marqueeOffset = 0f; marqueeActive = false;
        triggerQuote();
        SongInfo song = currentSong();
        DiscordRPCService.getInstance().update(song);
        if (song != null && !song.getTitle().isEmpty()) {
            lastValidSong    = song;
            stationSwitching = false;
        }
        if (!TalreMexConfig.showNotifications) return;
        if (song != null && !song.getTitle().isEmpty()) {
            synchronized (notifLock) {
                nType = 1; nTitle = song.getTitle(); nArtist = song.getArtist();
                nStart = System.currentTimeMillis(); nOffY = -60f; nVelY = 0f; nVisible = true;
            }
        }
    }

    public static void onPlayStateChanged() {
        SongInfo song = currentSong();
        DiscordRPCService.getInstance().update(song);
    }

    /**
     * Does nothing while the top bar is off. doTriggerQuote runs on the game thread, directly when
     * already there, otherwise queued.
     */
    public static void triggerQuote() {
        if (!TalreMexConfig.showBossBar) return;
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.isSameThread()) {
                doTriggerQuote();
            } else {
                mc.execute(() -> doTriggerQuote());
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Draws random indices until one differs from the last (unless only one quote exists), then
     * restarts the state machine at EXPAND with the strip closed.
     */
    private static void doTriggerQuote() {
        List<String> quotes = I18n.getLang() == I18n.Lang.RU ? QUOTES_RU : QUOTES_EN;
        if (quotes.isEmpty()) return;
        int idx;
        do {
            idx = (int)(Math.random() * quotes.size());
        } while (idx == lastQuoteIdx && quotes.size() > 1);
        lastQuoteIdx   = idx;
        currentQuote   = quotes.get(idx);
        quoteCharIdx   = 0;
        quoteTickTimer = 0f;
        quoteHoldTimer = 0f;
        quoteState     = QS_EXPAND;
        quoteAnim      = 0f;
    }

    /**
     * Advanced once per frame by lastTd ticks. Each TYPE or ERASE step moves at most one character
     * per frame, and leftover time is kept. A 20-character quote takes 6 + 70 + 70 + 105 + 6 = 257
     * ticks, about 12.9 s.
     */
    private static void tickQuote() {
        if (currentQuote == null || currentQuote.isEmpty()) {
            quoteState = QS_IDLE; quoteAnim = 0f; return;
        }
        float dt = lastTd;
        switch (quoteState) {
            case QS_EXPAND:
                quoteAnim = Math.min(1f, quoteAnim + dt / QUOTE_ANIM_SPEED);
                if (quoteAnim >= 1f) { quoteState = QS_TYPE; quoteCharIdx = 0; quoteTickTimer = 0f; }
                break;
            case QS_TYPE:
                quoteTickTimer += dt;
                if (quoteTickTimer >= QUOTE_TICK_SPEED) {
                    quoteTickTimer -= QUOTE_TICK_SPEED;
                    quoteCharIdx++;
                    if (quoteCharIdx >= currentQuote.length()) { quoteState = QS_HOLD; quoteHoldTimer = 0f; }
                }
                break;
            case QS_HOLD:
                quoteHoldTimer += dt / 20f;
                if (quoteHoldTimer >= QUOTE_HOLD_SEC) { quoteState = QS_ERASE; quoteTickTimer = 0f; }
                break;
            case QS_ERASE:
                quoteTickTimer += dt;
                if (quoteTickTimer >= QUOTE_TICK_SPEED * 1.5f) {
                    quoteTickTimer -= QUOTE_TICK_SPEED * 1.5f; quoteCharIdx--;
                    if (quoteCharIdx <= 0) { quoteCharIdx = 0; quoteState = QS_COLLAPSE; }
                }
                break;
            case QS_COLLAPSE:
                quoteAnim = Math.max(0f, quoteAnim - dt / QUOTE_ANIM_SPEED);
                if (quoteAnim <= 0f) { quoteState = QS_IDLE; quoteAnim = 0f; }
                break;
        }
    }

    /**
     * Uses the animated position and height, so the answer follows the slide. It returns false
     * before first placement or when the panel has faded out.
     */
    public static boolean isOverHud(double mx, double my) {
        if (alpha < 0.01f || posX < 0) return false;
        int x  = Math.round(posX), y = Math.round(posY);
        int hh = Math.round(currentHH);
        return mx >= x && mx <= x + HUD_WIDTH && my >= y && my <= y + hh;
    }

    /**
     * Top bar. It is hidden, and any quote cancelled, when disabled or when there is no titled,
     * non-ad song. It is min(400, sw - 40) px wide, centred and 4 px from the top: a 24 px track
     * with art, artist and title, a 14 px info row, then the quote strip.
     */
    private void drawBossBar(GuiGraphicsExtractor ctx, int sw) {
        if (!TalreMexConfig.showBossBar) {
            bossBarProgress = 0f;
            quoteState = QS_IDLE;
            return;
        }
        SongInfo song = currentSong();
        if (song == null || song.getTitle().isEmpty() || song.isAdBreak()) {
            bossBarProgress = 0f;
            quoteState = QS_IDLE;
            return;
        }

        Font f = Minecraft.getInstance().font;
        float op = TalreMexConfig.hudOpacity;
        int barW  = Math.min(400, sw - 40);
        int trackH = 24;
        int infoH  = 14;
        float quoteAnimH = QUOTE_H * quoteAnim;
        int totalH = trackH + infoH + Math.round(quoteAnimH);
        int bx = sw / 2 - barW / 2;
        int by = 4;

        String timeTxt = null;
        float targetProgress;
        // Known duration: 90 of 240 s gives 0.375 and the text 1:30 / 4:00.
        if (song.getDuration() > 0) {
            long played = song.getElapsedSeconds();
            targetProgress = Math.min(1f, (float) played / song.getDuration());
            timeTxt = formatTime(played) + " / " + formatTime(song.getDuration());
        } else {
            // Live streams: the fill oscillates between 0.1 and 0.4 of the width.
            targetProgress = 0.5f + 0.5f * (float) Math.sin(phase * 2.0f);
            targetProgress = targetProgress * 0.3f + 0.1f;
            long played = song.getElapsedSeconds();
            if (played > 0) timeTxt = formatTime(played);
        }
        // Eases toward the target. The factor lastTd · 2.5 is capped at 1, so at a delta of 0.4
        // ticks or more the fill jumps straight there.
        bossBarProgress += (targetProgress - bossBarProgress) * Math.min(1f, lastTd * 2.5f);

        // Outer border shadow
        ctx.fill(bx - 1, by - 1, bx + barW + 1, by + totalH + 1, argb((int)(180 * op), 12, 12, 16));

        ctx.fill(bx, by, bx + barW, by + trackH, argb((int)(235 * op), 20, 20, 26));
        ctx.fill(bx, by, bx + barW, by + 1, argb((int)(220 * op), am().getDomR(), am().getDomG(), am().getDomB()));
        ctx.fill(bx, by + trackH - 1, bx + barW, by + trackH, argb((int)(100 * op), 0, 0, 0));
        ctx.fill(bx, by, bx + 1, by + trackH, argb((int)(80 * op), am().getDomR(), am().getDomG(), am().getDomB()));
        ctx.fill(bx + barW - 1, by, bx + barW, by + trackH, argb((int)(60 * op), am().getDomR(), am().getDomG(), am().getDomB()));

        // At least 2 px of fill, so the bar never looks empty.
        int fillW = Math.max(2, (int)(barW * bossBarProgress));
        // Core fill
        ctx.fill(bx + 1, by + 1, bx + fillW, by + trackH - 1, argb((int)(200 * op), am().getDomR(), am().getDomG(), am().getDomB()));
        // Top bright highlight
        ctx.fill(bx + 1, by + 1, bx + fillW, by + 2, argb((int)(120 * op), cl(am().getVibR() + 70), cl(am().getVibG() + 70), cl(am().getVibB() + 70)));
        // Bottom shade
        ctx.fill(bx + 1, by + trackH - 2, bx + fillW, by + trackH - 1, argb((int)(40 * op), 0, 0, 0));
        // Right edge
        int edgeX = bx + fillW;
        // The edge glow is drawn only when the fill end is more than 2 px from either end.
        if (edgeX > bx + 2 && edgeX < bx + barW - 2) {
            ctx.fill(edgeX - 1, by + 1, edgeX + 1, by + trackH - 1, argb((int)(160 * op), cl(am().getVibR() + 100), cl(am().getVibG() + 100), cl(am().getVibB() + 100)));
            ctx.fill(edgeX + 1, by + 1, edgeX + 3, by + trackH - 1, argb((int)(60 * op), cl(am().getVibR() + 60), cl(am().getVibG() + 60), cl(am().getVibB() + 60)));
            ctx.fill(edgeX - 3, by + 1, edgeX - 1, by + trackH - 1, argb((int)(80 * op), cl(am().getVibR() + 40), cl(am().getVibG() + 40), cl(am().getVibB() + 40)));
        }

        int artSize = 16;
        int artX = bx + 4;
        int artY = by + (trackH - artSize) / 2;
        bossBarArt(ctx, artX, artY, artSize, op);

        int timeW = (timeTxt != null) ? f.width(timeTxt) + 10 : 0;
        int txtStartX = artX + artSize + 4;
        // Room left for the title after the art and the time text, floored at 20 px.
        int txtMaxW = bx + barW - 4 - timeW - txtStartX;
        if (txtMaxW < 20) txtMaxW = 20;
        String txt = song.getArtist() + " - " + song.getTitle();
        // Simple truncation for boss bar
        int tw = f.width(txt);
        if (tw > txtMaxW) txt = tr(txt, txtMaxW);
        ctx.text(f, txt, txtStartX, by + 8,
                argb((int)(255 * op), 255, 255, 255), true);

        int infoY = by + trackH;
        ctx.fill(bx, infoY, bx + barW, infoY + infoH, argb((int)(215 * op), 16, 16, 22));
        ctx.fill(bx, infoY, bx + barW, infoY + 1, argb((int)(80 * op), 0, 0, 0));

        RadioStreamService svc = RadioStreamService.getInstance();
        String codec = svc.getStreamCodec();
        int bitrate = svc.getStreamBitrate();
        String codecTxt = "";
        // Shows codec with bitrate, codec alone, or nothing.
        if (!codec.isEmpty() && bitrate > 0) {
            codecTxt = codec + " " + bitrate + "kbps";
        } else if (!codec.isEmpty()) {
            codecTxt = codec;
        }
        String stationName;
        switch (TalreMexConfig.station) {
            case LISTEN_MOE: stationName = "Listen.moe"; break;
            case RAINWAVE:   stationName = "Rainwave/" + TalreMexConfig.rainwaveChannelName(); break;
            case SPOTIFY:    stationName = "Spotify"; break;
            default:         stationName = "Gensokyo Radio"; break;
        }
        String infoLeft = "♪ " + stationName;
        if (!codecTxt.isEmpty()) infoLeft += "  │  " + codecTxt;
        ctx.text(f, infoLeft, bx + 5, infoY + 3,
                argb((int)(200 * op), am().getVibR(), am().getVibG(), am().getVibB()), true);

        if (timeTxt != null) {
            int tpW = f.width(timeTxt) + 8;
            int tpX = bx + barW - tpW - 3;
            int tpY = infoY + 1;
            ctx.fill(tpX, tpY, tpX + tpW, tpY + 12, argb((int)(180 * op), 10, 10, 14));
            ctx.fill(tpX, tpY, tpX + tpW, tpY + 1, argb((int)(60 * op), am().getDomR(), am().getDomG(), am().getDomB()));
            ctx.fill(tpX, tpY + 11, tpX + tpW, tpY + 12, argb((int)(40 * op), am().getMidR(), am().getMidG(), am().getMidB()));
            ctx.text(f, timeTxt, tpX + 4, tpY + 2,
                    argb((int)(220 * op), am().getVibR(), am().getVibG(), am().getVibB()), true);
        }

        // The quote strip grows with quoteAnim, and its text and cursor fade with it.
        if (quoteAnim > 0.01f && currentQuote != null && !currentQuote.isEmpty()) {
            int quoteY = infoY + infoH;
            int qH = Math.round(quoteAnimH);
            ctx.fill(bx, quoteY, bx + barW, quoteY + qH, argb((int)(200 * op * quoteAnim), 14, 14, 20));
            ctx.fill(bx, quoteY, bx + barW, quoteY + 1, argb((int)(50 * op * quoteAnim), 0, 0, 0));

            if (quoteState == QS_TYPE || quoteState == QS_HOLD) {
                // Bounds are clamped, so an out-of-range index never throws.
                String visibleQuote = currentQuote.substring(0, Math.min(
                        Math.max(0, quoteCharIdx),
                        currentQuote.length()
                ));
                int qw = f.width(visibleQuote);
                ctx.text(f, visibleQuote, bx + barW / 2 - qw / 2, quoteY + 2,
                        argb((int)(255 * op * quoteAnim), 255, 255, 255), true);
                // Blinking cursor
                if (quoteState == QS_TYPE && quoteCharIdx < currentQuote.length()) {
                    float cursorBlink = (float)Math.sin(phase * 6.0f) * 0.5f + 0.5f;
                    // The cursor sits 1 px after the typed text and blinks with phase.
                    int cursorX = bx + barW / 2 - qw / 2 + qw + 1;
                    ctx.fill(cursorX, quoteY + 2, cursorX + 1, quoteY + 10,
                            argb((int)(220 * op * quoteAnim * cursorBlink), am().getVibR(), am().getVibG(), am().getVibB()));
                }
            } else if (quoteState == QS_ERASE) {
                String visibleQuote = currentQuote.substring(0, Math.min(
                        Math.max(0, quoteCharIdx),
                        currentQuote.length()
                ));
                int qw = f.width(visibleQuote);
                ctx.text(f, visibleQuote, bx + barW / 2 - qw / 2, quoteY + 2,
                        argb((int)(255 * op * quoteAnim), 255, 255, 255), true);
            }
        }
    }
}
