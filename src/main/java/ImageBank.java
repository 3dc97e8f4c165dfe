/*
 * Holds the game's shared image layers as static fields so that any screen can draw them. Each
 * layer is an Animation returned by ImageCache.load(id, mask). The ensure and load methods fill a
 * field, and most of them skip the load when the field is already set. The release methods null
 * fields so the memory can be reclaimed, and some then call DebugLog.collectGarbage. The five
 * layerCache slots also get TextRenderer.font as their glyph map, so the font must exist before
 * those slots load. pageIndex chooses which single image of a multi-image layer is loaded.
 */
import javax.microedition.lcdui.Image;

// Image/layer bank - loads and manages all game images, sprites, and animations
public final class ImageBank extends BaseScreen {
    /**
     * Picks one image of a multi-image layer: reloadSideLayer and reloadTitleLayer load with mask
     * 1 << pageIndex and make that image current, e.g. pageIndex 2 gives mask 4 and
     * setCurrentImage(2).
     */
    public static  int pageIndex;
    public static  Animation sideLayer;
    public static  Animation levelLayer;
    public static  Animation pauseLayer;
    public static  Animation fxLayer;
    /**
     * Slots 0 and 3 are filled by loadMainLayers, 1 by loadPlayerLayers, 2 by ensureHintLayer and
     * 4 by ensureMapLayer, which also aliases it as mapLayer.
     */
    public static  Animation[] layerCache = new Animation[5];
    /**
     * Points at layerCache[0] after a fresh loadMainLayers.
     */
    public static  Animation activeLayer;
    public static  Animation skinLayer;
    public static  Animation borderLayer;
    public static  Animation frameLayer;
    public static  Animation cursorLayer;
    public static  Animation menuLayer;
    public static  Animation titleLayer;
    public static  Animation badgeLayerA;
    public static  Animation badgeLayerB;
    public static  Animation shadowLayer;
    public static  Animation popupLayer;
    public static  Animation buttonLayer;
    public static  Animation iconLayer;
    public static  Animation panelLayer;
    public static  Animation tipLayer;
    public static  Animation cornerLayer;
    public static  Animation bgLayer;
    public static  Image splashImage;
    public static  Image overlayImage;
    public static  final int[] itemIds = {1245185, 1245186, 1310720, 1310721, 1310722, 1376256, 1376257, 1376258};
    public static  final int[] frameSequence = {-1, 4, 0, -1};
    public static  Animation hintLayer;
    public static  Animation bannerLayer;
    public static  Animation statusLayer;
    public static  Animation healthLayer;
    public static  Animation ammoLayer;
    public static  Animation sideSpriteLayer;
    public static  Animation mapLayer;
    public static  Animation arrowLayer;
    public static  Animation gridLayer;
    public static  Animation toastLayer;
    public static  Animation backdropLayer;
    public static  Animation summaryLayer;
    public static  Animation overlayLayer;

    public ImageBank() {
    }

    // Fonts and the screen frame used from the first loading screen on
    public static void initBaseLayers() {
        // loadMainLayers runs first because it is the only step here that recreates a null
        // layerCache array; loadPlayerLayers writes slot 1 without that check.
        loadMainLayers();
        loadPlayerLayers();
        ensureHintLayer();
        ensureShadowLayer();
    }

    // Loading bar
    public static void initPanelLayers() {
        loadIconLayers();
    }

    // Ambient animation and banner edges drawn by ParticleEffect and the message boxes
    public static void initEffectLayers() {
        loadShadowLayer();
    }

    // Unloads cached layer 1 and collects garbage
    public static void releaseMenuLayers() {
        ImageBank.layerCache[1] = null;
        // The slot is nulled before the collection so the old image has no reference left from
        // this class when the collector runs.
        DebugLog.collectGarbage();
    }

    // Loads cached layer 1
    public static void loadPlayerLayers() {
        // Loads unconditionally, so each call replaces slot 1 with a new object; the -1 mask has
        // every bit set, unlike the single-bit masks built with 1 << n elsewhere.
        ImageBank.layerCache[1] = ImageCache.load(1638401, -1);
        // The glyph map is stored on the new object, so it must be assigned again after every
        // reload.
        ImageBank.layerCache[1].charToGlyph = TextRenderer.font;
    }

    // Loads background layer if not already loaded
    public static void ensureBackdrop() {
        if (ImageBank.bgLayer == null) {
            ImageBank.bgLayer = ImageCache.load(0x240000, -1);
        }
    }

    // Unloads background layer to free memory
    public static void clearBackdrop() {
        ImageBank.bgLayer = null;
    }

    // Loads cached layers 0 and 3 and makes layer 0 active
    public static void loadMainLayers() {
        if (ImageBank.layerCache == null) {
            ImageBank.layerCache = new Animation[5];
        }
        // Only slot 0 is tested, but slot 3 is loaded in the same block; releaseMainLayers clears
        // both together, which keeps the pair loaded or unloaded as one.
        if (ImageBank.layerCache[0] == null) {
            ImageBank.layerCache[0] = ImageCache.load(1638400, -1);
            ImageBank.layerCache[0].charToGlyph = TextRenderer.font;
            ImageBank.layerCache[3] = ImageCache.load(1703936, -1);
            ImageBank.layerCache[3].charToGlyph = TextRenderer.font;
            // activeLayer is assigned only on a fresh load; a call that finds slot 0 already
            // present leaves it untouched.
            ImageBank.activeLayer = ImageBank.layerCache[0];
        }
    }

    public static void releaseMainLayers() {
        ImageBank.layerCache[0] = null;
        ImageBank.layerCache[3] = null;
    }

    public static void ensureMapLayer() {
        // The guard tests mapLayer rather than slot 4; releaseMapLayer nulls both, so the two stay
        // in step.
        if (ImageBank.mapLayer == null) {
            ImageBank.layerCache[4] = ImageCache.load(270139393, -1);
            ImageBank.layerCache[4].charToGlyph = TextRenderer.font;
            ImageBank.mapLayer = ImageBank.layerCache[4];
        }
    }

    public static void releaseMapLayer() {
        ImageBank.layerCache[4] = null;
        ImageBank.mapLayer = null;
    }

    public static void ensureHintLayer() {
        if (ImageBank.layerCache[2] == null) {
            ImageBank.layerCache[2] = ImageCache.load(1638402, -1);
            ImageBank.layerCache[2].charToGlyph = TextRenderer.font;
        }
    }

    public static void loadBackdropLayer() {
        // There is no null check, so each call replaces backdropLayer with a new load.
        ImageBank.backdropLayer = ImageCache.load(2097152, -1);
    }

    /**
     * Each of the eight layers is loaded only if missing, so after a partial release a call
     * reloads just the cleared ones; releaseGameLayers nulls all eight.
     */
    public static void loadHudLayers() {
        if (ImageBank.titleLayer == null) {
            ImageBank.titleLayer = ImageCache.load(1507329, -1);
        }
        if (ImageBank.statusLayer == null) {
            ImageBank.statusLayer = ImageCache.load(1179652, -1);
        }
        if (ImageBank.healthLayer == null) {
            ImageBank.healthLayer = ImageCache.load(1179653, -1);
        }
        if (ImageBank.ammoLayer == null) {
            ImageBank.ammoLayer = ImageCache.load(1179654, -1);
        }
        if (ImageBank.menuLayer == null) {
            ImageBank.menuLayer = ImageCache.load(1507328, -1);
        }
        if (ImageBank.cursorLayer == null) {
            ImageBank.cursorLayer = ImageCache.load(1507330, -1);
        }
        if (ImageBank.frameLayer == null) {
            ImageBank.frameLayer = ImageCache.load(1507331, -1);
        }
        if (ImageBank.borderLayer == null) {
            ImageBank.borderLayer = ImageCache.load(1507332, -1);
        }
    }

    public static void loadShadowLayer() {
        // Loads every time it is called, replacing any shadowLayer already held.
        ImageBank.shadowLayer = ImageCache.load(2097153, -1);
    }

    public static void loadFxLayers() {
        if (ImageBank.fxLayer == null) {
            ImageBank.fxLayer = ImageCache.load(270008321, -1);
        }
        // FX loading also brings in the map layer and its layerCache[4] slot.
        ensureMapLayer();
    }

    public static void setPopupLayer(final int layerId, final boolean useTransparency) {
        // The flag is set before the load and keeps the given value afterward;
        // StoryScript.triggerItemHints does nothing while it is true.
        Loader.pending = useTransparency;
        ImageBank.popupLayer = ImageCache.load(layerId, -1);
    }

    public static void clearSummaryLayer() {
        ImageBank.summaryLayer = null;
    }

    /**
     * Clears the layers used during a level. It leaves the dialog, icon, badge, map, hint, banner,
     * toast, overlay, summary and background layers to their own release methods.
     */
    public static void releaseGameLayers() {
        ImageBank.titleLayer  = null;
        ImageBank.menuLayer   = null;
        ImageBank.cursorLayer = null;
        ImageBank.frameLayer  = null;
        ImageBank.borderLayer = null;
        ImageBank.pauseLayer  = null;
        ImageBank.popupLayer  = null;
        ImageBank.fxLayer     = null;
        ImageBank.skinLayer   = null;
        ImageBank.arrowLayer  = null;
        ImageBank.statusLayer = null;
        ImageBank.healthLayer = null;
        ImageBank.ammoLayer   = null;
        ImageBank.sideLayer   = null;
        ImageBank.cornerLayer = null;
        ImageBank.tipLayer    = null;
        // Popup.showPopup and showHintPopup copy fxLayer into Popup.popupImage, so it is cleared
        // here too, or the FX image would still be reachable after fxLayer is nulled.
        Popup.popupImage = null;
        ImageBank.popupLayer  = null;
        ImageBank.levelLayer  = null;
        DebugLog.collectGarbage();
    }

    public static void ensureOverlayLayer() {
        if (ImageBank.overlayLayer == null) {
            ImageBank.overlayLayer = ImageCache.load(1507334, -1);
        }
    }

    public static void ensureSummaryLayer() {
        if (ImageBank.summaryLayer == null) {
            ImageBank.summaryLayer = ImageCache.load(2097155, -1);
        }
    }

    public static void loadSkinLayers() {
        if (ImageBank.panelLayer == null) {
            ImageBank.panelLayer = ImageCache.load(1179648, 4159);
        }
        // Mode 4 selects image 1 and every other mode selects image 0. The mask 1 << variant (2 or
        // 1) loads just that image, which setCurrentImage then makes current.
        int variant = 0;
        if (GameLogic.mode == 4) {
            variant = 1;
        }
        ImageBank.skinLayer = ImageCache.load(1179651, 1 << variant);
        ImageBank.skinLayer.setCurrentImage(variant);
    }

    public static void loadIconLayers() {
        if (ImageBank.buttonLayer == null) {
            ImageBank.buttonLayer = ImageCache.load(1179649, -1);
        }
        if (ImageBank.iconLayer == null) {
            ImageBank.iconLayer = ImageCache.load(1179650, -1);
        }
    }

    public static void ensureGridLayer() {
        if (ImageBank.pauseLayer == null) {
            ImageBank.pauseLayer = ImageCache.load(1966080, -1);
        }
    }

    public static void loadBadgeLayers() {
        if (ImageBank.badgeLayerA == null) {
            ImageBank.badgeLayerA = ImageCache.load(1769472, -1);
        }
        if (ImageBank.badgeLayerB == null) {
            ImageBank.badgeLayerB = ImageCache.load(1835008, -1);
        }
    }

    public static void releaseBadgeLayers() {
        ImageBank.badgeLayerA = null;
        ImageBank.badgeLayerB = null;
        DebugLog.collectGarbage();
    }

    public static void reloadSideLayer(final int layerId) {
        // The old layer is dropped and collected before the new one loads, so both need not be in
        // memory at once.
        ImageBank.sideLayer = null;
        DebugLog.collectGarbage();
        ImageBank.sideLayer = ImageCache.load(layerId, 1 << ImageBank.pageIndex);
        ImageBank.sideLayer.setCurrentImage(ImageBank.pageIndex);
    }

    public static void reloadTitleLayer(final int layerId) {
        ImageBank.cornerLayer = null;
        DebugLog.collectGarbage();
        ImageBank.cornerLayer = ImageCache.load(layerId, 1 << ImageBank.pageIndex);
        ImageBank.cornerLayer.setCurrentImage(ImageBank.pageIndex);
        // The tip layer is loaded once and kept across corner reloads; StoryScript.paintOverlay
        // draws its groups 2 and 3.
        if (ImageBank.tipLayer == null) {
            ImageBank.tipLayer = ImageCache.load(983040, -1);
        }
    }

    public static void loadItemLayer(final int iconIndex, final int paletteMask) {
        // A negative index skips the load and leaves levelLayer as it was.
        if (iconIndex >= 0) {
            ImageBank.levelLayer = ImageCache.load(Trophies.trophyIds[iconIndex], paletteMask);
        }
    }

    public static void loadBorderLayer() {
        ImageBank.gridLayer = ImageCache.load(1048576, -1);
    }

    public static void loadSplashImage() {
        if (ImageBank.splashImage == null) {
            // This is a plain Image from AudioPlayer.loadImage, not an Animation, and it is loaded
            // only once until releaseSplashImage clears it.
            ImageBank.splashImage = AudioPlayer.loadImage(2031616);
        }
    }

    public static void releaseSplashImage() {
        ImageBank.splashImage = null;
    }

    public static void ensureShadowLayer() {
        if (ImageBank.hintLayer == null) {
            ImageBank.hintLayer = ImageCache.load(2097154, -1);
        }
    }

    public static void ensureBannerLayer() {
        if (ImageBank.arrowLayer == null) {
            ImageBank.arrowLayer = ImageCache.load(983041, -1);
        }
    }

    public static void ensureArrowLayer() {
        if (ImageBank.bannerLayer == null) {
            ImageBank.bannerLayer = ImageCache.load(1572864, -1);
        }
    }

    public static void releaseArrowLayer() {
        ImageBank.bannerLayer = null;
    }

    public static void ensureToastLayer() {
        if (ImageBank.toastLayer == null) {
            ImageBank.toastLayer = ImageCache.load(1114112, -1);
        }
    }

    public static void releaseToastLayer() {
        ImageBank.toastLayer = null;
    }

    public static void releaseDialogLayers() {
        // iconLayer is not cleared here, so only the panel and button layers are reloaded by a
        // later loadSkinLayers or loadIconLayers.
        ImageBank.panelLayer = null;
        ImageBank.buttonLayer = null;
    }
}
