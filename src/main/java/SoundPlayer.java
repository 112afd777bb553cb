import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * An animated sprite: a sheet, the animation playing on it and the point it is drawn at (destX,
 * destY). The statics play the game's MIDI tunes from pack "/4", silent when sound is off or no
 * player can be made, and draw boxes and strips of sheet frames.
 */
public class SoundPlayer {

    public int destX = 0;
    public int destY = 0;

    private ImageStrip strip;
    private ImageStrip animStrip;
    private int anim = -1;
    private int animFrame = 0;
    private int animTicks = 0;
    private int loopMode = -1;
    private boolean animFinished = false;

    private static byte[][] tunes;
    private static Player[] players;
    private static int[] priorities;

    public void setSprite(ImageStrip strip) {
        this.strip = strip;
    }

    public ImageStrip getSprite() {
        return strip;
    }

    /**
     * Plays an animation of the sheet: mode 1 plays it once, -1 loops it. A looping animation that
     * is already playing goes on; anything else starts from its first step. -1 stops.
     */
    public void setMode(int anim, int mode) {
        if (anim == this.anim && mode == loopMode && mode < 0 && strip == animStrip) {
            return;
        }
        this.anim = (strip == null) ? -1 : anim;
        animStrip = strip;
        loopMode = mode;
        animFrame = 0;
        animTicks = 0;
        animFinished = false;
    }

    /** Loops an animation; -1 stops. */
    public void playAnim(int anim) {
        setMode(anim, -1);
    }

    public int getAnim() {
        return anim;
    }

    public int getAnimFrame() {
        return animFrame;
    }

    /** One game frame of the animation. */
    public void advanceAnim() {
        if (anim < 0 || animFinished) {
            return;
        }
        if (++animTicks >= strip.animTicks[anim][animFrame]) {
            animTicks = 0;
            if (++animFrame >= strip.animFrames[anim].length) {
                if (loopMode < 0) {
                    animFrame = 0;
                } else {
                    animFrame--;
                    animFinished = true;
                }
            }
        }
    }

    /** True once an animation played once has shown its last step. */
    public boolean isAnimFinished() {
        return animFinished;
    }

    public void drawCurrent() {
        if (anim >= 0) {
            strip.drawFrame(GameBase.graphics, strip.animFrames[anim][animFrame], destX, destY, 0);
        }
    }

    public void moveTo(int x, int y) {
        destX = x;
        destY = y;
    }

    // -- sound

    public static void allocate(int count) {
        tunes = new byte[count][];
        players = new Player[count];
        priorities = new int[count];
    }

    public static void load(String pack, int id) {
        Util.beginResource(pack);
        tunes[id] = Util.readBytes(id);
        Util.endResource();
    }

    /**
     * Plays a tune on a channel, repeated loops more times, at a volume of 0 to 100. A tune of
     * lower priority than the one playing on the channel is not played.
     */
    public static void play(int channel, int id, int loops, int volume, int priority) {
        if (!GameBase.isSoundOn() || players == null || tunes[id] == null) {
            return;
        }
        if (isPlaying(channel) && priorities[channel] > priority) {
            return;
        }
        close(channel);
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(tunes[id]), "audio/midi");
            player.realize();
            player.setLoopCount(loops + 1);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.start();
            players[channel] = player;
            priorities[channel] = priority;
        } catch (Throwable e) {
            // no audio device: the game stays silent
        }
    }

    public static boolean isPlaying(int channel) {
        return players != null && players[channel] != null && players[channel].getState() == Player.STARTED;
    }

    public static void stopAll() {
        if (players == null) {
            return;
        }
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null) {
                    players[i].stop();
                }
            } catch (Throwable e) {
                close(i);
            }
        }
    }

    public static void freeAll() {
        if (players == null) {
            return;
        }
        for (int i = 0; i < players.length; i++) {
            close(i);
        }
    }

    private static void close(int channel) {
        if (players[channel] != null) {
            try {
                players[channel].close();
            } catch (Throwable e) {
                // already gone
            }
            players[channel] = null;
        }
    }

    /** Frees the players whose tune has ended. */
    public static void tick() {
        if (players == null) {
            return;
        }
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null && players[i].getState() != Player.STARTED) {
                close(i);
            }
        }
    }

    // -- drawing

    /**
     * Draws a box from (x1, y1) to (x2, y2): the centre frame tiled inside, the edge frames tiled
     * along the sides and the corner frames in the corners.
     */
    public static void drawBox(Graphics g, ImageStrip strip, int x1, int y1, int x2, int y2, int centre,
            int topLeft, int top, int topRight, int left, int right, int bottomLeft, int bottom, int bottomRight) {
        int cw = strip.frameWidth(topLeft);
        int ch = strip.frameHeight(topLeft);
        int rw = strip.frameWidth(bottomRight);
        int rh = strip.frameHeight(bottomRight);
        fill(g, strip, centre, x1 + cw, y1 + ch, x2 - rw, y2 - rh);
        fill(g, strip, top, x1 + cw, y1, x2 - rw, y1 + ch);
        fill(g, strip, bottom, x1 + cw, y2 - rh, x2 - rw, y2);
        fill(g, strip, left, x1, y1 + ch, x1 + cw, y2 - rh);
        fill(g, strip, right, x2 - rw, y1 + ch, x2, y2 - rh);
        strip.drawFrame(g, topLeft, x1, y1, 0);
        strip.drawFrame(g, topRight, x2 - rw, y1, 0);
        strip.drawFrame(g, bottomLeft, x1, y2 - rh, 0);
        strip.drawFrame(g, bottomRight, x2 - rw, y2 - rh, 0);
    }

    /** Tiles one frame over a rectangle, clipped to it. */
    private static void fill(Graphics g, ImageStrip strip, int frame, int x1, int y1, int x2, int y2) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x1, y1, x2 - x1, y2 - y1);
        for (int y = y1; y < y2; y += strip.frameHeight(frame)) {
            for (int x = x1; x < x2; x += strip.frameWidth(frame)) {
                strip.drawFrame(g, frame, x, y, 0);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Tiles frames along a line from (x, y): across width when horizontal, else down height,
     * taking frameCount frames from firstFrame in turn.
     */
    public static void drawStrip(Graphics g, ImageStrip strip, int x, int y, int width, int height, int firstFrame,
            int frameCount, boolean horizontal) {
        int end = horizontal ? x + width : y + height;
        for (int pos = horizontal ? x : y, i = 0; pos < end; i++) {
            int frame = firstFrame + i % frameCount;
            strip.drawFrame(g, frame, horizontal ? pos : x, horizontal ? y : pos, 0);
            pos += horizontal ? strip.frameWidth(frame) : strip.frameHeight(frame);
        }
    }
}
