import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas. The first frame loads the data; every frame then moves the view over the
 * level by the direction keys, plays the sprite animation and the particle bursts and draws the
 * texts. The README lists the bundles' entries.
 */
final class GameScreen extends ResourceGameCanvas {

    static final String DATA = "/data";
    static final String SOUNDS = "/sounds";
    static final String RECORD = "view";

    // Pixels the view moves in a frame while a direction key is held.
    private static final int STEP = 12;

    static Actor levelEntities[];
    static SpriteSheet sprites[] = new SpriteSheet[10];
    static TileLayers animation;
    private static int bursts;
    private boolean loaded;

    GameScreen(MIDlet midlet, Display display) {
        super(midlet, display);
    }

    /**
     * The emulator also sends hideNotify when the canvas that is shown is made current again, as
     * the start does twice: only a hide that leaves another screen shown pauses the game.
     */
    public void hideNotify() {
        if (!isShown()) {
            super.hideNotify();
        }
    }

    /**
     * The curve a * x * x + b * x + c.
     */
    static int quadratic(int a, int b, int c, int x) {
        return a * x * x + b * x + c;
    }

    private static SpriteSheet loadSheet(int position) {
        byte png[] = decodeChunk(position);
        return new SpriteSheet(Image.createImage(png, 0, png.length), (int[][]) loadObject(position + 1));
    }

    private void load() {
        loadTables(DATA, 0, 1);
        initEffects();
        openBundle(DATA);
        byte size[] = decodeChunk(2);
        byte tiles[] = decodeChunk(3);
        byte attributes[] = decodeChunk(4);
        sprites[0] = loadSheet(5);
        sprites[1] = loadSheet(7);
        sprites[8] = sprites[9] = loadSheet(9);
        EntityManager.loadData(decodeChunk(11));
        closeStream();
        loadChunk(DATA, 12);
        TileLayers.initLayers(0, 0, 24, 24);
        TileLayers.loadLayerBuffered(1, size, tiles, attributes, sprites[0], true, 800, 0, 0);
        byte view[] = loadRecordBytes(RECORD);
        if (view != null && view.length >= 4) {
            TileLayers.setLayerPosition(1, getShort(view, 0), getShort(view, 2));
        }
        animation = new TileLayers(sprites[1], 400, 240);
        animation.playLooped(0);
        EntityManager.prepareUnits();
        levelEntities = EntityManager.createActors();
        SoundPlayer.resetCurrent();
        loaded = true;
    }

    void renderFrame() {
        if (!loaded) {
            load();
        }
        int x = TileLayers.getLayerX(1);
        int y = TileLayers.getLayerY(1);
        if (isHeld(1)) y -= STEP;
        if (isHeld(2)) y += STEP;
        if (isHeld(3)) x -= STEP;
        if (isHeld(4)) x += STEP;
        TileLayers.setLayerPosition(1, x, y);
        x = TileLayers.getLayerX(1);
        y = TileLayers.getLayerY(1);
        if (isJustPressed(5) && EntityManager.spawnUnit(toFixed(x + 400), toFixed(y + 240), 2, levelEntities[0]) >= 0) {
            int sound = bursts++ & 1;
            // The host closes a player once it has stopped, so each press loads its sound anew.
            SoundPlayer.load(SOUNDS, sound);
            SoundPlayer.play(sound, 1);
        }
        if (isJustPressed(19)) {
            saveRecord(RECORD, new byte[] { (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8) });
            resetState();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 800, 480);
        TileLayers.drawLayers(graphics, 0, 0, 1);
        animation.advance(frameDelta);
        animation.drawSprite();
        EntityManager.updateUnits();
        for (int i = 0; i < levelEntities.length; i++) {
            EntityManager.renderUnit(graphics, levelEntities[i].params);
        }
        graphics.setColor(0xFFFFFF);
        graphics.drawString(getString(0), 8, 8, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(getString(1), 792, 472, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
