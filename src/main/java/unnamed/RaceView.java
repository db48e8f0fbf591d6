/*
 * Draws every screen of a sailing race game on a 320 by 240 display and manages the images, fonts
 * and data those screens need. paint picks a screen from a state number: menu and result screens
 * share drawBackdrop, drawTitle and drawSoftKeys, while drawGame stacks sea, boats, buoys, wind
 * arrow, HUD, score banner and mini map for the race. Resources come from numbered packs that
 * loadPack reads into the shared images and dataBlocks tables, each pack owning a slot range set
 * by initTables, which the static block runs before anything else. load, unload and update take a
 * state number; while the loading state is shown, update runs the step that
 * AppState.getLoadingStep names, and steps 1 to 6 build the race resources. init computes topY,
 * bottomY and contentHeight, which the menu screens use for layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static, so every screen shares the same caches, scratch arrays and loaded
 * resources.
 */
public final class RaceView extends GameView {

    /**
     * Y of the first row drawn by drawMenu; later rows follow at defaultFont height plus 6 each,
     * or half that for spacer items.
     */
    public static final int LIST_START_Y = 83;

    /**
     * World spacing between grid lines for each zoom level of drawGrid, with bandColors giving the
     * line colour of the same level. The spacing grows with the index, and drawGrid relies on that
     * when it skips lines that the next level also draws.
     */
    private static final int[] zoomScales;
    private static final int[] bandColors;
    /**
     * First y below the big title, set by init to 60 plus the bigFont height; menu screens place
     * their content from here down.
     */
    private static int topY;
    /**
     * Lowest y above the soft-key labels, set by init to 240 minus titleHeight minus 5.
     */
    private static int bottomY;
    /**
     * bottomY minus topY minus 12. With a bigFont height of 20 and a titleHeight of 14, topY is
     * 80, bottomY is 221 and contentHeight is 129, so a screen drawing at topY + contentHeight / 5
     * uses y 105.
     */
    private static int contentHeight;
    /**
     * Six slots handed whole to setSprites. Loading step 3 puts the sail sprite array in slot 0,
     * an image in slot 2 and each boat's hull sprite in slot 1 before that boat's call; step 5
     * refills all six slots with buoy images for the buoys.
     */
    private static final Object[] spriteSet;
    /**
     * Loaded by load(3), dropped by unload(3) and drawn by drawSplash, which needs both splash
     * images to be non-null.
     */
    private static Image splashLogo;
    private static Image splashSeal;
    private static Image rankBadge;
    /**
     * Skipper names of boats 0 and 1, made in load(106) and drawn on the last row of drawTeams.
     */
    private static TextLine labelA;
    private static TextLine labelB;
    /**
     * World point of sea layer A; drawTiled maps it to the screen to find where the tiles start,
     * so the tiles move with the camera. mapOffsetX and mapOffsetY do the same for layer B.
     */
    private static int mapOriginX;
    private static int mapOriginY;
    private static Image gridImageA;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static Image gridImageB;
    /**
     * Angle for which projectedPoints was last built; drawWindArrow calls projectArrow only when
     * the angle differs.
     */
    private static int lastWindAngle;
    /**
     * Last rounded wind speed written into windSpeedChars; the static block starts it at -1 so
     * that a first speed of 0 still gets formatted.
     */
    private static int lastWindSpeed;
    private static char[] windSpeedChars;
    /**
     * Seven x,y pairs outlining the wind arrow before rotation; drawWindArrow uses pairs 0 to 6
     * for three filled triangles and a closed outline.
     */
    private static final int[] arrowOffsets;
    /**
     * arrowOffsets after rotation and mapping to the screen, in the same layout: even indices hold
     * x, odd indices hold y.
     */
    private static int[] projectedPoints;
    /**
     * Two-element scratch for camera conversions, shared by drawTiled, drawGrid, drawMiniMap and
     * loadHudImages; each use fills it just before the call and reads it just after.
     */
    private static int[] point;
    /**
     * Start and end of one trail segment as x, y, x, y, converted by a single toScreen call in
     * drawTrail.
     */
    private static final int[] scratchQuad;
    /**
     * Same cache as lastWindSpeed, for the boat speed held in speedChars.
     */
    private static int lastBoatSpeed;
    private static char[] speedChars;
    private static Image helmImage;
    private static Image helmDotImage;
    private static Image nextBuoyImage;
    private static Image buoyArrowStrip;
    private static Image bannerImage;
    /**
     * Two prebuilt banner images, index 0 for boat 0 on the left and index 1 for boat 1 on the
     * right; made in loading step 1 and dropped by unload(105).
     */
    private static Image[] teamBanners;
    private static Image faultIcon;
    /**
     * One prerendered image per popup item, drawn for the selected row of drawPopupMenu; the order
     * must match the item order of the popup menu.
     */
    private static Image[] menuIcons;
    /**
     * Argument passed to the timer label's getChars, chosen by AppState.timerFormat, so
     * timerFormat must be 0 or 1.
     */
    private static final int[] timerCells;
    private static Image footerBar;
    private static Image timerStrip;
    /**
     * Timer background colour for each AppState.timerState value, 0, 1 or 2.
     */
    private static final int[] timerColors;
    /**
     * Text for a boat's points, so Boat.points must be 0, 1 or 2.
     */
    private static final String[] pointLabels;
    /**
     * Row of the 10-row flag strip for each of 12 team ids; team 11 uses row 0, and teams 3, 5 and
     * 9 share row 8.
     */
    private static final int[] flagRows;
    /**
     * Hull image number for each team id, put into a name such as "/hull2.png"; teams 2, 3, 4, 6
     * and 10 all use hull 2.
     */
    private static byte[] hullIndices;
    private static Image flagsImage;
    private static Image menuFlags;
    /**
     * Height of one flag row, the flagsImage height divided by 10, set together with menuFlags in
     * load.
     */
    private static int menuFlagHeight;
    private static BitmapFont bigFont;
    private static BitmapFont smallFont;
    private static BitmapFont menuFont;
    private static BitmapFont blueFont;
    private static BitmapFont whiteFont;
    private static BitmapFont grayFont;
    private static BitmapFont titleFont;
    /**
     * titleFont line height, kept after init for bottomY and for the ranking rows.
     */
    private static int titleHeight;
    private static Image backgroundTop;
    private static Image headerLogo;
    private static Image rowMarker;
    private static Image arrowsImage;
    /**
     * True once init has built the menu fonts and layout. invalidate and releaseMenuResources
     * clear it, so the next load(1), load(3), load(103) or unload(105) runs init again.
     */
    private static boolean initialized;
    /**
     * Bar percentage reached after the last loading step; paint averages it with
     * AppState.loadingProgress.
     */
    private static int loadingPercent;
    /**
     * Single character holding the rank digit in drawTeams, reused for every row.
     */
    private static final char[] charBuffer;
    /**
     * Offsets from wrapText into the wrapped string: line i spans lineBreaks[i] to lineBreaks[i +
     * 1], so the 200 entries hold at most 199 lines.
     */
    private static short[] lineBreaks;
    /**
     * Text whose wrap is cached in lineBreaks and lineCount. It is compared with !=, so only the
     * same String object hits the cache, and unload(20) clears it to force a rewrap.
     */
    private static String lastText;
    /**
     * Set by drawTextBox when the text changes; false means the text is taller than its area and
     * scrolls.
     */
    private static boolean textFits;
    /**
     * Number of wrapped lines of lastText, the wrapText result minus 1.
     */
    private static int lineCount;

    /**
     * Pack p owns image slots from imageGroupOffsets[p] up to but not including
     * imageGroupOffsets[p + 1]; for pack 2 that is slots 10 to 25.
     */
    public static byte[] imageGroupOffsets;
    /**
     * Same layout for dataBlocks: pack 2 owns slots 7 to 12, and pack 3 owns none, since both of
     * its bounds are 13.
     */
    public static byte[] dataGroupOffsets;
    /**
     * Decoded images of all packs, filled by loadPack and nulled by unloadPack; getImage reads a
     * slot with no null check.
     */
    public static Image[] images;
    /**
     * Raw byte blocks of all packs, such as font metrics and a font PNG, with the same load and
     * unload rules as images.
     */
    public static byte[][] dataBlocks;

    static {
        // initTables runs first so the offset tables and slot arrays exist before anything calls
        // loadPack.
        initTables();
        zoomScales = new int[]{1600, 1600, 8000, 40000};
        bandColors = new int[]{3381742, 172541, 11579632, 14737663};
        spriteSet = new Object[6];
        lastWindSpeed = -1;
        windSpeedChars = new char[5];
        arrowOffsets = new int[]{-480, -160, -480, 160, 0, 160, 0, 320, 480, 0, 0, -320, 0, -160};
        projectedPoints = new int[arrowOffsets.length];
        point = new int[2];
        scratchQuad = new int[4];
        lastBoatSpeed = -1;
        speedChars = new char[5];
        teamBanners = new Image[2];
        timerCells = new int[]{12, 6};
        timerColors = new int[]{9568008, 16750088, 16724744};
        pointLabels = new String[]{"-", "1", "2"};
        flagRows = new int[]{4, 6, 1, 8, 3, 8, 5, 2, 7, 8, 9, 0};
        hullIndices = new byte[]{0, 1, 2, 2, 2, 3, 2, 4, 5, 6, 2, 7};
        charBuffer = new char[1];
        lineBreaks = new short[200];
    }

    /**
     * Makes the next load(1), load(3), load(103) or unload(105) rebuild the menu fonts and layout;
     * it frees nothing itself.
     */
    public static void invalidate() {
        initialized = false;
    }

    /**
     * Draws one screen for the given state. The menu-type cases draw backdrop and title first and
     * soft keys last, so the labels sit over the content; states without a case draw nothing.
     */
    public static void paint(Graphics g, int state) {
        switch (state) {
            // List menus; only state 100 puts the quit label on the right soft key, and the others
            // put the back label there.
            case 100:
            case 102:
            case 103:
            case 108:
            case 117:
            {
                MenuModel m = AppState.currentMenu();
                drawBackdrop(g);
                drawTitle(g, m.title);
                drawMenu(g, m);
                drawSoftKeys(g, Game.selectLabel, state == 100 ? Game.quitLabel : Game.backLabel);
                return;
            }
            // Single-choice selector; a choice beyond AppState.maxUnlockedIndex also shows text 39
            // at mid height.
            case 101:
            {
                MenuModel m = AppState.currentMenu();
                drawBackdrop(g);
                drawTitle(g, m.title);
                drawSelector(g, m, topY + contentHeight / 5);
                final int mi = m.selected;
                if (mi > AppState.maxUnlockedIndex) {
                    int y = topY + contentHeight / 2;
                    smallFont.drawString(g, Game.getText(39), 160, y, Graphics.TOP | Graphics.HCENTER);
                }
                drawSoftKeys(g, Game.selectLabel, Game.backLabel);
                return;
            }
            case 104:
            {
                // drawBackdrop draws headerLogo and backgroundTop, which releaseMenuResources
                // drops in loading step 2, so from then on only the text box and the bar are
                // drawn.
                if (headerLogo != null) {
                    drawBackdrop(g);
                }
                drawTextBox(g, Game.getText(69));
                // + binds tighter than >>, so this is the average of the two percentages; for
                // example 50 and 80 give 65.
                int progress = loadingPercent + AppState.loadingProgress() >> 1;
                drawProgressBar(g, 32, 190, 256, 25, 100, progress);
                return;
            }
            case 105: // Jeu
                drawGame(g);
                // The popup is drawn over the finished race frame while AppState.menuOpen is set.
                if (AppState.menuOpen) {
                    drawPopupMenu(g, AppState.currentMenu());
                    return;
                }
                break;
            case 106:
                drawTeams(g);
                drawSoftKeys(g, Game.selectLabel, null);
                return;
            // Team picker: the selector sits a quarter of contentHeight below topY, and the flag
            // of the selected team is shown 18 pixels lower.
            case 107:
            {
                MenuModel m = AppState.currentMenu();
                drawBackdrop(g);
                drawTitle(g, m.title);
                final int y = topY + (contentHeight >> 2);
                drawSelector(g, m, y);
                final int mi = m.selected;
                final int iw = flagsImage.getWidth();
                // Each flag is one tenth of the strip's height. The strip is drawn shifted up by
                // the flag's row offset so only that row falls inside the one-row clip; with ih 12
                // and row 4 the strip starts 48 pixels above the clip top.
                final int ih = flagsImage.getHeight() / 10;
                final int iy = flagRows[mi] * ih;
                // >> binds looser than minus, so this is (320 - iw) / 2, which centres the strip.
                int x = 320 - iw >> 1;
                int clipY = y + 18;
                g.setClip(0, clipY, 320, ih);
                g.drawImage(flagsImage, x, clipY - iy, Graphics.TOP | Graphics.LEFT);
                // Index 11, the last team, shows text 39 until AppState.allTeamsUnlocked is set.
                if (mi == 11 && !AppState.allTeamsUnlocked) {
                    smallFont.drawString(g, Game.getText(39), 160, y + 55, Graphics.TOP | Graphics.HCENTER);
                }
                drawSoftKeys(g, Game.selectLabel, Game.backLabel);
                return;
            }
            // Stage summary: the stage name band sits one text line above a quarter of
            // contentHeight with the opponent under it, and the wins and losses lines run down
            // from mid height.
            case 109:
            {
                drawBackdrop(g);
                drawTitle(g, Game.getText(56));
                final int th = smallFont.height;
                int ty = topY + (contentHeight >> 1);
                smallFont.drawString(g, new StringBuffer().append(Game.getText(47)).append(AppState.wins).toString(), 160, ty, Graphics.TOP | Graphics.HCENTER);
                ty = ty + (1 + th);
                smallFont.drawString(g, new StringBuffer().append(Game.getText(40)).append(AppState.losses).toString(), 160, ty, Graphics.TOP | Graphics.HCENTER);
                if (AppState.stage == 0) {
                    int remainingY = ty + (1 + th);
                    // Only in stage 0 are the races left shown, 8 minus wins minus losses; 3 wins
                    // and 2 losses show 3.
                    int remaining = 8 - AppState.wins - AppState.losses;
                    smallFont.drawString(g, new StringBuffer().append(Game.getText(46)).append(remaining).toString(), 160, remainingY, Graphics.TOP | Graphics.HCENTER);
                }
                final int y = topY + (contentHeight >> 2) - th;
                g.setClip(0, 0, 320, 240);
                g.setColor(13847842);
                g.fillRect(0, y, 320, th);
                menuFont.drawString(g, AppState.stageNames[AppState.stage], 160, y + 1, Graphics.TOP | Graphics.HCENTER);
                int vsY = y + th;
                int opponent = AppState.teamIds[1];
                final String vs = new StringBuffer().append("vs ").append(AppState.teamNames[opponent]).toString();
                smallFont.drawString(g, vs, 160, vsY, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeys(g, Game.getText(45), Game.backLabel);
                return;
            }
            case 110:
            {
                drawBackdrop(g);
                drawTitle(g, Game.getText(64));
                drawCenteredText(g, Game.getText(65));
                drawSoftKeys(g, Game.continueLabel, Game.skipLabel);
                return;
            }
            case 111:
                drawBackdrop(g);
                drawTitle(g, Game.getText(63));
                drawTextBox(g, new StringBuffer().append(Game.getText(76)).append(AppState.stageNames[AppState.stage]).toString());
                drawSoftKeys(g, Game.selectLabel, null);
                return;
            case 112:
            {
                drawBackdrop(g);
                drawTitle(g, Game.getText(58));

                // drawCenteredText returns the y where the wrapped text starts, so the highlighted
                // band is centred in the gap between topY and that text. With topY 80, ey 120 and
                // h 16 the band starts at y 92.
                final int ey = drawCenteredText(g, Game.getText(78));
                final int h = menuFont.height + 2;
                final int y = topY + ((ey - topY) >> 1) - (h >> 1);
                g.setClip(0, 0, 320, 240);
                g.setColor(15765789);
                g.fillRect(0, y, 320, h);
                menuFont.drawString(g, Game.getText(77), 160, y + 1, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeys(g, Game.selectLabel, null);
                return;
            }
            case 113:
            {
                drawBackdrop(g);
                drawTitle(g, Game.getText(58));

                final int th = smallFont.height;
                final int rowHeight = titleHeight + 1 + 1;
                // The block holds a text line, a 20 pixel gap, four ranking rows and a 12 pixel
                // gap before the player's row, and it is centred between topY and bottomY.
                final int totalH = 20 + th + 4 * rowHeight + 12;
                final int totalH2 = bottomY - topY;
                int y = topY + ((totalH2 - totalH) >> 1);

                smallFont.drawString(g, Game.getText(83), 160, y, Graphics.TOP | Graphics.HCENTER);
                y += th + 20;

                for (int i1 = 0; i1 <= AppState.ranking.length; i1++) {
                    // Row 0 always shows team 11, and row i shows AppState.ranking[i - 1], so
                    // ranking must hold valid team ids.
                    int ti = (i1 == 0) ? 11 : AppState.ranking[i1 - 1];
                    int stage = AppState.stage;
                    // In stage 3 the player's team takes row 1, and in stage 2 it takes row 2.
                    if ((i1 == 1 && stage == 3)
                            || (i1 == 2 && stage == 2)) {
                        ti = AppState.playerTeam;
                    }

                    // The rank number ends and the team name starts at x = 110.
                    drawTitleText(g, new StringBuffer().append(i1 + 1).append(". ").toString(), 110, y + 1, Graphics.TOP | Graphics.RIGHT);
                    drawTitleText(g, AppState.teamNames[ti], 110, y + 1, Graphics.TOP | Graphics.LEFT);

                    y += rowHeight;
                }

                // The player's rank and team sit on a highlighted band 12 pixels below the list,
                // clipped to that band.
                int yResult = y + 12;
                g.setClip(0, yResult, 320, rowHeight);
                g.setColor(15765789);
                g.fillRect(0, yResult, 320, rowHeight);
                int ti = AppState.playerTeam;
                drawTitleText(g, new StringBuffer().append(AppState.playerRank).append(". ").toString(), 110, yResult + 1, Graphics.TOP | Graphics.RIGHT);
                drawTitleText(g, AppState.teamNames[ti], 110, yResult + 1, Graphics.TOP | Graphics.LEFT);

                drawSoftKeys(g, Game.selectLabel, null);
                return;
            }
            case 114:
                drawBackdrop(g);
                drawTitle(g, Game.getText(60));
                drawTextBox(g, Game.getText(75));
                drawSoftKeys(g, Game.selectLabel, null);
                break;
            case 115:
            {
                MenuModel m = AppState.currentMenu();
                drawBackdrop(g);
                drawTitle(g, m.title);
                drawMenu(g, m);
                drawSoftKeys(g, Game.selectLabel, null);
                return;
            }
            case 116:
            {
                drawBackdrop(g);
                drawTitle(g, Game.getText(57));
                g.setClip(0, 0, 320, 240);
                final int th = smallFont.height;
                // contentHeight - th >> 1 is (contentHeight - th) / 2, so "VS" is vertically
                // centred and the two team names sit a quarter of contentHeight above and below
                // it.
                int ty = topY + (contentHeight - th >> 1);
                int ts = contentHeight >> 2;
                smallFont.drawString(g, "VS", 160, ty, Graphics.TOP | Graphics.HCENTER);
                int[] teams = AppState.teamIds;
                smallFont.drawString(g, AppState.teamNames[teams[0]], 160, ty - ts, Graphics.TOP | Graphics.HCENTER);
                smallFont.drawString(g, AppState.teamNames[teams[1]], 160, ty + ts, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeys(g, Game.selectLabel, null);
                return;
            }
            case 118:
            {
                MenuModel m = AppState.currentMenu();
                drawBackdrop(g);
                drawTitle(g, m.title);
                drawSelector(g, m, topY + contentHeight / 5);
                final int sel = m.selected;
                // One marker per option, with the markers up to the selection shown in their
                // second frame.
                drawLevelMarkers(g, sel, m.getOptionCount());
                drawSoftKeys(g, Game.selectLabel, Game.backLabel);
                // Only in game mode 1 does a selection above AppState.levelLimits for the current
                // level also show text 39.
                if (AppState.gameMode == 1 && sel > AppState.levelLimits[AppState.level]) {
                    smallFont.drawString(g, Game.getText(39), 160, topY + 4 * contentHeight / 5, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws count markers in a row centred on the screen at mid height, with text 26 just above.
     * rowMarker holds two frames side by side; markers up to and including the selected index show
     * the right frame and the rest the left frame. With 5 markers of 12 pixels the row starts at x
     * 130.
     */
    private static void drawLevelMarkers(Graphics g, int selected, int count) {
        final int y = topY + (contentHeight >> 1);

        // x0 is the width of one frame, half the image.
        final int x0 = rowMarker.getWidth() >> 1;
        final int py = rowMarker.getHeight();
        int px = 320 - count * x0 >> 1;

        for (int j = 0; j < count; j++) {
            // Drawing the image at px - x0 moves its second half into the clip that starts at px.
            int sx = (selected < j) ? px : (px - x0);
            g.setClip(px, y, x0, py);
            g.drawImage(rowMarker, sx, y, Graphics.TOP | Graphics.LEFT);
            px += x0;
        }
        smallFont.drawString(g, Game.getText(26), 160, y - 1, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Draws both crews side by side, one row per crew position up to the shorter crew, then a row
     * with the two skippers. Team names are centred at x 100 and 220, and each column's names
     * start where its first crew name would start if centred, so all names in a column share a
     * left edge.
     */
    private static void drawTeams(Graphics g) {
        drawBackdrop(g);

        drawTitle(g, Game.getText(58));

        int th = smallFont.height;

        int th2 = blueFont.height + 4;

        Boat players[] = AppState.getBoats();

        Boat player1 = players[0];

        Boat player2 = players[1];

        TextLine team1[] = player1.crewNames;

        TextLine team2[] = player2.crewNames;

        int nbMax = team1.length;
        if (nbMax > team2.length) {
            nbMax = team2.length;
        }

        // Header line plus 12, then nbMax + 1 rows of th2 with 4 pixel gaps between crew rows,
        // plus the 10 pixel gap before the skipper row; this total is centred between topY and
        // bottomY.
        final int totalH = th + 12 + (nbMax - 1) * 4 + ((nbMax + 1) * th2) + 10;

        g.setClip(0, 0, 320, 240);

        int available = bottomY - topY;
        int y = topY + (available - totalH >> 1);

        int teamId = AppState.teamIds[0];
        smallFont.drawString(g, AppState.teamNames[teamId], 100, y, Graphics.TOP | Graphics.HCENTER);
        teamId = AppState.teamIds[1];
        smallFont.drawString(g, AppState.teamNames[teamId], 220, y, Graphics.TOP | Graphics.HCENTER);
        y = y + (th + 12);

        final TextLine navigateur = team1[0];
        navigateur.getChars(14);
        // Left edge of column one, taken from the whiteFont width of its first crew name.
        int xCenter1 = 100 - (navigateur.getWidth(whiteFont) >> 1);

        final TextLine navigateur2 = team2[0];
        navigateur2.getChars(14);
        int xCenter2 = 220 - (navigateur2.getWidth(whiteFont) >> 1);

        for (int j1 = 0; j1 < nbMax; j1++) {
            g.setClip(0, 0, 320, 240);
            int y2 = y + 2;

            g.setColor((j1 & 1) == 0 ? 16431634 : 11646364);

            g.fillRect(0, y, 320, th2);

            // The rank badge sits halfway between the screen edge and the first column.
            g.drawImage(rankBadge, xCenter1 >> 1, y, Graphics.TOP | Graphics.HCENTER);

            // 48 is '0', so the first row gets '1'; a single char stays a digit only up to the
            // ninth row.
            charBuffer[0] = (char) (48 + (j1 + 1));
            blueFont.drawChars(g, charBuffer, (xCenter1 >> 1) + 1, y2 + 1, Graphics.TOP | Graphics.HCENTER);

            whiteFont.drawChars(g, team1[j1].getChars(14), xCenter1, y2, Graphics.TOP | Graphics.LEFT);
            char[] name2 = team2[j1].getChars(14);
            whiteFont.drawChars(g, name2, xCenter2, y2, Graphics.TOP | Graphics.LEFT);
            y += th2 + 4;
        }
        // Removes the gap left after the last crew row and adds the 10 pixel gap counted in
        // totalH.
        y -= 4;

        y += 10;

        g.setClip(0, 0, 320, 240);
        g.setColor(15294005);
        g.fillRect(0, y, 320, th2);
        int ySkippers = y + 2;
        blueFont.drawChars(g, labelA.getChars(14), xCenter1, ySkippers, Graphics.TOP | Graphics.LEFT);
        char[] name2 = labelB.getChars(14);
        blueFont.drawChars(g, name2, xCenter2, ySkippers, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Affichage du jeu.
     *
     * @param g Graphic utilisé dans app.
     */
    private static void drawGame(Graphics g) {
        // Layers are drawn back to front: sea, each boat's wake and hull, buoy shadows, the
        // tracked boat's marker, target overlays, buoys, sails, effects and contact, then the HUD,
        // so later layers cover earlier ones.
        g.setClip(0, 0, 320, 240);

        Camera camera = AppState.getCamera();

        final Boat[] boats = AppState.getBoats();
        final Buoy[] buoys = AppState.getBuoys();
        final Boat localBoat = boats[0];
        final Buoy localBuoy = localBoat.targetBuoy;

        drawBackground(g, camera);

        final int nbBoat = boats.length;

        for (int i1 = 0; boats != null && i1 < nbBoat; i1++) {
            Boat boat = boats[i1];
            boat.project(camera);
            boat.drawWake(g, camera);
            boats[i1].drawHull(g, camera);
        }

        for (int i1 = 0; buoys != null && i1 < buoys.length; i1++) {
            Buoy buoy = buoys[i1];
            // Buoys are projected here with the race camera; drawMiniMap projects them again with
            // the map camera at the end of the frame, and the next frame projects them here afresh
            // before use.
            buoy.project(camera);
            if (buoy.onScreen) {
                buoy.drawShadow(g);
            }
        }

        Boat trackedBoat = null;

        // A tracked boat is asked for only when there are two or more boats, and its marker is
        // placed against the full screen size.
        if (nbBoat > 1) {
            trackedBoat = AppState.getTrackedBoat();
        }

        if (trackedBoat != null) {
            trackedBoat.drawOffscreenMarker(g, camera, 320, 240);
        }
        for (int i1 = 0; buoys != null && i1 < buoys.length; i1++) {
            final Buoy mark = buoys[i1];
            if (mark.enabled) {
                int it = mark.type;
                if (it != 7 && it != 8) {
                    // Shadows are off only in game mode 1 below level 3.
                    boolean showShadows = (AppState.gameMode != 1 || AppState.level >= 3);
                    // With a target buoy, only that buoy and buoys paired to it get a target
                    // overlay, with the last flag true; without one, every enabled buoy of type 0
                    // to 3 gets it. Types 7 and 8 never do.
                    if (localBuoy != null) {
                        if (mark == localBuoy || mark.pairedBuoy == localBuoy) {
                            mark.drawTarget(g, camera, false, showShadows, true);
                        }
                    } else if (it == 0 || it == 1 || it == 2 || it == 3) {
                        mark.drawTarget(g, camera, false, showShadows, false);
                    }
                }
            }
        }

        for (int i1 = 0; buoys != null && i1 < buoys.length; i1++) {
            final Buoy mark = buoys[i1];
            if (mark.enabled) {
                mark.draw(g);
            }
        }

        if (localBuoy != null && AppState.gameMode == 1) {
            localBuoy.drawFocus(g);
            g.setClip(0, 0, 320, 240);
        }

        for (int i1 = 0; boats != null && i1 < nbBoat; i1++) {
            boats[i1].drawSails(g, camera);
        }
        for (int i1 = 0; boats != null && i1 < nbBoat; i1++) {
            boats[i1].drawEffects(g);
        }
        // At most one contact is drawn per frame: boat 0 against boat 1 with true when boat 0 has
        // contact, otherwise boat 1 against boat 0 with false.
        if (nbBoat > 1) {
            if (boats[0].hasContact) {
                boats[0].drawContact(g, boats[1], true);
            } else if (boats[1].hasContact) {
                boats[1].drawContact(g, boats[0], false);
            }
            g.setClip(0, 0, 320, 240);
        }

        // The wind speed text shows only outside game mode 1.
        drawWindArrow(g, AppState.gameMode != 1);
        drawHud(g, boats);
        // The score banner needs a mode other than 1, a visible score and at least two boats.
        if (AppState.gameMode != 1 && AppState.isScoreVisible() && nbBoat > 1) {
            drawScoreBanner(g, boats);
        }

        drawMiniMap(g, boats, buoys, AppState.getMapCamera());

        if (AppState.isWaiting()) {
            drawTextBox(g, Game.getText(69));
        }
    }

    /**
     * Two sea layers are tiled over the whole screen, B over A, each following the camera from its
     * own world origin.
     */
    private static void drawBackground(Graphics g, Camera camera) {
        drawTiled(g, gridImageA, mapOriginX, mapOriginY, camera);
        drawTiled(g, gridImageB, mapOffsetX, mapOffsetY, camera);
    }

    /**
     * Fills the screen with copies of the image, aligned so that a tile corner lands on the screen
     * position of world point (x, y). Tiling starts at or left of x 0 and at or above y 0 and
     * steps by the image size until it passes the screen edge.
     */
    private static void drawTiled(Graphics g, Image i, int x, int y, Camera camera) {
        int imgW = i.getWidth();
        int imgH = i.getHeight();

        point[0] = x;
        point[1] = y;
        camera.toScreen(point, point);

        // The screen position modulo the tile size gives the tile phase, which is then moved left
        // by 160 or up by 120. For a 64 pixel tile and a screen x of 200 the phase is 8 and startX
        // is -152, so columns go at -152, -88 and on up to 296.
        int startX = point[0] % i.getWidth() - 160;
        int startY = point[1] % i.getHeight() - 120;

        // A positive start would leave an uncovered strip at the left or top, so one tile size is
        // taken off.
        if (startX > 0) {
            startX -= i.getWidth();
        }
        if (startY > 0) {
            startY -= i.getHeight();
        }

        for (int i1 = startX; i1 < 320; i1 += imgW) {
            for (int i2 = startY; i2 < 240; i2 += imgH) {
                g.drawImage(i, i1, i2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws grid lines over a camera-sized block at (originX, originY) for zoom levels fromZoom to
     * toZoom, each level in its own colour. Both levels are first clamped into the range of
     * zoomScales, and fromZoom is kept no larger than toZoom.
     */
    private static void drawGrid(final Graphics g,
            final Camera camera, final int originX, final int originY,
            int fromZoom, int toZoom) {
        if (toZoom > zoomScales.length - 1) {
            toZoom = zoomScales.length - 1;
        } else if (toZoom < 0) {
            toZoom = 0;
        }
        if (fromZoom > toZoom) {
            fromZoom = toZoom;
        } else if (fromZoom < 0) {
            fromZoom = 0;
        }

        final int blockWidth = camera.width;
        final int blockHeight = camera.height;

        point[0] = 0;
        point[1] = 0;
        // Screen point (0, 0) converted back to the world gives the world position of the block's
        // top-left corner.
        camera.toWorld(point, point);
        final int right = point[0];
        final int down = point[1];

        final int maxX = originX + blockWidth - 1;
        final int maxY = originY + blockHeight - 1;

        for (int zIndex = fromZoom; zIndex <= toZoom; ++zIndex) {

            // sg is the spacing of the next coarser level, or this level's own spacing on the last
            // level.
            final boolean hasNext = zIndex < toZoom;
            final int color = bandColors[zIndex];
            final int nextSquareSize = zoomScales[zIndex];
            final int sg = hasNext ? zoomScales[zIndex + 1] : nextSquareSize;
            point[0] = nextSquareSize;
            point[1] = nextSquareSize;
            camera.scaleToScreen(point, point);
            final int squareWidth = point[0];
            final int squareHeight = point[1];

            // Rounds the corner down to a multiple of the spacing so lines fall on world
            // coordinates that are multiples of it; with right 5000 and spacing 1600 the first
            // line is at 4800.
            int x = right - right % nextSquareSize;
            int y = down - down % nextSquareSize;
            point[0] = x;
            point[1] = y;
            camera.toScreen(point, point);

            int absoluteX = originX + point[0];
            int absoluteY = originY + point[1];

            // Lines closer than 2 pixels are not drawn.
            if (squareWidth < 2 && squareHeight < 2) {
                continue;
            }

            // x and y lines advance together, so the loop runs until both have passed the block's
            // far edge; positions outside the block on one axis are simply not drawn.
            while (absoluteX <= maxX || absoluteY <= maxY) {

                // Lines that the next, coarser level also covers are skipped.
                final boolean x2IsClosed = hasNext && (x % sg == 0);
                final boolean y2IsClosed = hasNext && (y % sg == 0);

                // For example, at spacing 1600 with a next level of 8000, a line at world x 16000
                // is skipped because 16000 % 8000 is 0, and the coarser level draws it in its own
                // colour.
                if (!x2IsClosed) {
                    if (absoluteX >= originX && absoluteX <= maxX) {
                        g.setColor(color);
                        g.fillRect(absoluteX, originY, 1, blockHeight);
                    }
                }

                if (!y2IsClosed) {
                    if (absoluteY >= originY && absoluteY <= maxY) {
                        g.setColor(color);
                        g.fillRect(originX, absoluteY, blockWidth, 1);
                    }
                }

                x += nextSquareSize;
                y += nextSquareSize;
                absoluteX += squareWidth;
                absoluteY += squareHeight;
            }
        }
    }

    /**
     * Draws the wind arrow near the top centre, coloured by how the local boat's heading sits
     * against the wind, and the wind speed above it when showWindSpeed is true.
     */
    private static void drawWindArrow(Graphics g, boolean showWindSpeed) {
        int windAngle = AppState.getWindAngle();
        if (windAngle != lastWindAngle) {
            lastWindAngle = windAngle;
            projectArrow(windAngle);
        }

        // Angles are fixed point: >> 14 gives degrees.
        final int h1 = (windAngle >> 14);
        final Boat local = AppState.getBoats()[0];
        final int h2 = (local.heading >> 14);
        // Folds the heading difference into 0 to 180 degrees: wind 350 and heading 10 give 340,
        // which becomes 20.
        int i1 = (h1 - h2) % 360;
        i1 = i1 < 0 ? -i1 : i1;
        i1 = i1 > 180 ? 360 - i1 : i1;

        // portState comes from bit 0 of the boat's flags unless it has a target buoy; then it is
        // true when the dot product of the boat-minus-buoy vector with the wind vector is
        // negative.
        boolean portState = (local.flags & 0x01) == 0;
        final Buoy focus = local.targetBuoy;
        if (focus != null) {
            final int[] pwind = AppState.getWindVector();
            final int[] pplayer = local.getPosition();
            final int[] pbuoy = focus.getPosition();
            final int dx = pplayer[0] - pbuoy[0];
            final int dy = pplayer[1] - pbuoy[1];
            final int dot = dx * pwind[0] + dy * pwind[1];
            portState = dot < 0;
        }

        int offsetX = 0;
        int offsetY = 0;
        int red;
        // red runs from 0 to 255. In the first branch the angle is capped at 90, so |25 - i1|
        // peaks at 65 when i1 = 90. In the second branch it is floored at 90, so |135 - i1| peaks
        // at 45 at 90 or 180.
        if (portState) {
            if (i1 > 90) {
                i1 = 90;
            }
            int diff1 = 25 - i1;
            diff1 = diff1 < 0 ? -diff1 : diff1;
            red = diff1 * 255 / 65;
        } else {
            if (i1 < 90) {
                i1 = 90;
            }
            int diff1 = 135 - i1;
            diff1 = diff1 < 0 ? -diff1 : diff1;
            red = diff1 * 255 / 45;
        }

        // Green gets 255 - red. An angle of 25 in the first branch, or 135 in the second, gives
        // pure green, and the limits give pure red.
        g.setColor((red << 16) | ((255 - red) << 8));
        // Three triangles fill the arrow, from pairs 0, 1 and 6, then 1, 2 and 6, then 5, 3 and 4.
        g.fillTriangle(projectedPoints[0], projectedPoints[1],
                projectedPoints[2], projectedPoints[3],
                projectedPoints[12], projectedPoints[13]);
        g.fillTriangle(projectedPoints[2], projectedPoints[3],
                projectedPoints[4], projectedPoints[5],
                projectedPoints[12], projectedPoints[13]);
        g.fillTriangle(projectedPoints[10], projectedPoints[11],
                projectedPoints[6], projectedPoints[7],
                projectedPoints[8], projectedPoints[9]);

        g.setColor(10526975);
        // The outline joins the seven pairs in order and closes from the last pair back to pair 0.
        for (int tot = projectedPoints.length >> 1,
                i = 0,
                j = 0,
                k = 1;
                i < tot;
                i++, j += 2, k += 2) {
            boolean bLast = (i == tot - 1);
            g.drawLine(
                    projectedPoints[j], projectedPoints[k],
                    projectedPoints[(bLast ? 0 : j + 2)], projectedPoints[(bLast ? 1 : k + 2)]);
        }

        if (showWindSpeed) {
            // Adding 512 before >> 10 rounds a value with 10 fractional bits to the nearest whole
            // number; 2560 becomes 3.
            int speed = (AppState.toKnots(AppState.getWindSpeed()) + 512) >> 10;
            if (speed != lastWindSpeed) {
                lastWindSpeed = speed;
                formatKnots(speed, windSpeedChars);
            }
            blueFont.drawChars(g, windSpeedChars, 160, 5, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Rotates arrowOffsets by the angle, then shrinks the result by 32 and centres it on (160,
     * 40), flipping y so that positive offsets point up the screen. A rotated point (480, 160)
     * lands at (175, 35).
     */
    private static void projectArrow(final int angleHeading) {
        AppState.rotate(angleHeading, arrowOffsets, projectedPoints);

        int i2 = 0;
        for (int i1 = 1; i1 < projectedPoints.length; i1 += 2) {
            projectedPoints[i2] = 160 + (projectedPoints[i2] >> 5);
            projectedPoints[i1] = 40 - (projectedPoints[i1] >> 5);
            i2 += 2;
        }
    }

    /**
     * Draws the HUD: buoy direction, helm, timer, footer, then the boat speed and fault icons. The
     * speed text is rebuilt only when the rounded speed changes.
     */
    private static void drawHud(Graphics g, Boat[] boats) {
        g.setClip(0, 0, 320, 240);

        final Boat local = boats[0];

        drawNextBuoyArrow(g, local);
        drawHelm(g, local);
        drawTimer(g);
        drawFooter(g, local);

        final int boatSpeed = AppState.toKnots(local.getSpeed());
        final int speed = (boatSpeed + 512) >> 10;
        if (speed != lastBoatSpeed) {
            lastBoatSpeed = speed;
            formatKnots(speed, speedChars);
        }
        g.setColor(16769184);
        blueFont.drawChars(g, speedChars, 35, 224, Graphics.TOP | Graphics.LEFT);

        if (boats.length > 1) {
            // Fault icons sit 6 pixels below the height of the team banners, on the left for boat 0
            // and right-aligned for boat 1.
            final int faultY = teamBanners[0].getHeight() + 6;
            g.setClip(0, 0, 320, 240);
            if (boats[0].faulted) {
                drawFault(g, 6, faultY);
            }
            if (boats[1].faulted) {
                drawFault(g, 314 - faultIcon.getWidth(), faultY);
            }
        }
    }

    /**
     * Draws the footer bar, then the distance label at x 243, in grayFont when its value is
     * negative and in whiteFont otherwise, then the boat's info label at x 132 when the boat has
     * one.
     */
    private static void drawFooter(Graphics g, Boat local) {
        g.setClip(0, 0, 320, 240);

        g.drawImage(footerBar, 0, 240, Graphics.BOTTOM | Graphics.LEFT);

        TextLine worldDistance = AppState.getDistanceLabel();
        if (worldDistance.value < 0) {
            grayFont.drawChars(g, worldDistance.getChars(14), 243, 224, Graphics.TOP | Graphics.LEFT);
        } else {
            whiteFont.drawChars(g, worldDistance.getChars(14), 243, 224, Graphics.TOP | Graphics.LEFT);
        }

        TextLine bndisp = local.infoLabel;
        if (bndisp != null) {
            whiteFont.drawChars(g, bndisp.getChars(14), 132, 224, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Détail la timer actuelle.
     */
    private static void drawTimer(Graphics g) {
        TextLine tm;
        // Draws only in game mode 1 when a timer label exists; the label is fetched inside the
        // condition, so it is not read in other modes.
        if (AppState.gameMode == 1 && (tm = AppState.getTimerLabel()) != null) {
            g.setColor(0);
            g.drawRect(273, 5, 44, 15);
            // timerState indexes both the three colours and the three frames of timerStrip.
            g.setColor(timerColors[AppState.timerState]);
            g.fillRect(274, 6, 43, 14);

            // In timer state 2 with timeLeft at most 300, a box is filled over part of the icon in
            // the state's colour.
            boolean warnCP = (AppState.timerState == 2) && (AppState.timeLeft <= 300);

            // timerStrip holds three frames side by side; the clip shows the frame for timerState,
            // so state 2 draws the strip shifted left by two frame widths.
            int fstCp = timerStrip.getWidth() / 3;
            final int pos = fstCp * AppState.timerState;

            g.setClip(261, 5, fstCp, timerStrip.getHeight());
            g.drawImage(timerStrip, 261 - pos, 5, Graphics.TOP | Graphics.LEFT);

            if (warnCP) {
                g.fillRect(265, 7, 10, 11);
            }

            whiteFont.drawChars(g, tm.getChars(timerCells[AppState.timerFormat]), 279, 9, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void drawFault(Graphics g, int x, int y) {
        g.drawImage(faultIcon, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Dessine la barre en bas à droite de l'écran.
     */
    private static void drawHelm(Graphics g, Boat local) {
        // Draws the helm at the right end above the footer: five spokes as thick lines of length
        // 41 from (x, yd), each a2 further round than the last, then the dial image over them,
        // then the dot 41 pixels out along angle fx.
        g.setClip(0, 0, 320, 240);
        g.setColor(11579568);
        final int x = 316 - (helmImage.getWidth() >> 1);
        int yd = 240 - footerBar.getHeight();

        // fx turns local.helmAngle into a drawing angle in the same fixed point: it is offset by
        // 2949120 and scaled by 160/100, so a change of 100 in helmAngle turns the dot by 160.
        int fx = (local.helmAngle - 2949120) * 160 / 100;
        int a1 = fx + 589824;
        int a2 = 1179648;
        for (int i = 0; i < 5; i++) {
            drawThickLine(g, x, yd,
                    x + (41 * AppState.cos(a1) >> 14),
                    yd - (41 * AppState.sin(a1) >> 14));
            a1 += a2;
        }

        g.drawImage(helmImage, x, yd, Graphics.BOTTOM | Graphics.HCENTER);

        final int zx = x + (41 * AppState.cos(fx) >> 14);
        final int zy = yd - (41 * AppState.sin(fx) >> 14);
        g.drawImage(helmDotImage, zx, zy, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Shows where the next target lies: a marker 18 pixels from (160, 188) in the direction of the
     * target's octant, and the matching arrow frame centred on that point. For a paired buoy the
     * aim point is the midpoint of the buoy and its pair.
     */
    private static void drawNextBuoyArrow(Graphics g, Boat local) {

        Buoy focus;
        if ((focus = local.targetBuoy) != null) {
            int[] boatPos = local.getPosition();
            int markPos[] = focus.getPosition();

            Buoy pair;
            if ((pair = focus.pairedBuoy) != null) {
                int[] pairPos = pair.getPosition();
                markPos[0] = (markPos[0] + pairPos[0]) >> 1;
                markPos[1] = (markPos[1] + pairPos[1]) >> 1;
            }

            int ib = octant(markPos[0] - boatPos[0], markPos[1] - boatPos[1], 8);
            // The octant becomes ib eighths of a full turn in the same fixed point as the other
            // angles, so octant 2 is a quarter turn.
            int angle = (360 * ib << 14) / 8;

            // The offset uses sin for x and minus cos for y.
            int x = 160 + ((AppState.sin(angle) * 18) >> 14);
            int y = 188 - ((AppState.cos(angle) * 18) >> 14);
            g.drawImage(nextBuoyImage, x - ((nextBuoyImage.getWidth() + 1) >> 1), y - (nextBuoyImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

            // buoyArrowStrip holds 8 frames side by side. The clip shows only the frame for this
            // octant.
            final int pw = buoyArrowStrip.getWidth() / 8;
            final int ph = buoyArrowStrip.getHeight();
            final int lx = 160 - (pw >> 1);
            final int ly = 188 - (ph >> 1);
            final int clip = ib * pw;
            g.setClip(lx, ly, pw, ph);
            g.drawImage(buoyArrowStrip, lx - clip, ly, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws decorations at x 75 and 245, the team banners at the edges, and a coloured point box
     * in each top corner, boat 0's score on the left and boat 1's on the right.
     */
    private static void drawScoreBanner(Graphics g, Boat[] boats) {
        g.setClip(0, 0, 320, 240);
        g.drawImage(bannerImage, 75, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(bannerImage, 245, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(teamBanners[0], 14, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(teamBanners[1], 306, 0, Graphics.TOP | Graphics.RIGHT);

        g.setColor(16711680);
        g.fillRect(0, 0, 13, 19);
        g.setColor(16776960);
        g.fillRect(307, 0, 13, 19);
        whiteFont.drawString(g, pointLabels[boats[1].points], 311, 5, Graphics.TOP | Graphics.LEFT);
        blueFont.drawString(g, pointLabels[boats[0].points], 4, 5, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Mini map: a 54 by 54 box at (9, 151) inside a frame with filled corners. Boats are 3 by 3
     * dots, the local boat in its own colour, and each buoy is drawn with focused set when it is
     * the local target or paired to it, those also getting a target overlay.
     */
    private static void drawMiniMap(final Graphics g, final Boat[] boats,
            final Buoy[] buoys, Camera camera) {

        g.setColor(16777215);
        g.setClip(8, 150, 56, 56);
        g.setClip(6, 148, 60, 60);
        g.fillRect(6, 148, 10, 10);
        g.fillRect(6, 198, 10, 10);
        g.fillRect(56, 198, 10, 10);
        g.fillRect(56, 148, 10, 10);

        g.setColor(16777215);
        g.fillRect(8, 150, 56, 56);
        g.setColor(94975);
        g.setClip(9, 151, 54, 54);
        g.fillRect(9, 151, 54, 54);

        // Only grid level 1 is drawn, so drawGrid skips no lines here.
        drawGrid(g, camera, 9, 151, 1, 1);

        final Boat local = boats[0];
        for (int i = 0; i < boats.length; i++) {
            camera.toScreen(boats[i].getPosition(), point);
            g.setColor(boats[i] == local ? 16773168 : 16724016);
            g.fillRect(9 + point[0] - 1, 151 + point[1] - 1, 3, 3);
        }

        for (int i = 0; i < buoys.length; i++) {
            final Buoy buoy = buoys[i];
            final Buoy focus = local.targetBuoy;
            boolean focused = focus != null && (buoy == focus || buoy.pairedBuoy == focus);
            // Projecting with the map camera leaves the buoys holding mini map positions until
            // drawGame projects them again.
            buoy.project(camera);
            if (focused) {
                buoy.drawTarget(g, camera, true, AppState.gameMode != 1, false);
            }
            buoy.drawOnMap(g, focused);
        }
    }

    /**
     * Draws a line two pixels thick by repeating it one pixel across its main direction: a mostly
     * horizontal line from (0, 0) to (10, 3) gets a copy one pixel lower, and a steeper one gets a
     * copy one pixel to the right.
     */
    private static void drawThickLine(Graphics g, int x, int y, int toX, int toY) {
        // Dessiner 2 lignes et se baser sur la différence des axes
        // comme condition pour choisir la deuxième ligne.

        g.drawLine(x, y, toX, toY);
        int difX = toX - x;
        difX = difX < 0 ? -difX : difX;
        int difY = toY - y;
        difY = difY < 0 ? -difY : difY;
        if (difX > difY) {
            g.drawLine(x, y + 1, toX, toY + 1);
        } else {
            g.drawLine(x + 1, y, toX + 1, toY);
        }
    }

    /**
     * Draws each live segment of a trail as a line whose colour moves from c2 towards c1 as its
     * age value grows, reaching c1 at the lifetime. Segments with an age of 0 or below, or with
     * either end off the screen, are skipped.
     */
    public static void drawTrail(Graphics g, Trail trail, Camera camera, int c1, int c2) {
        if (trail.hidden) {
            return;
        }

        final int[] ends = trail.ends;
        final int[] starts = trail.starts;
        final int[] fading = trail.ages;
        final int time = trail.lifetime;

        // Points are stored as triples, and only the first two values of each are used; max is the
        // number of segments.
        for (int i = 0, i1 = 0, i2 = 1, max = ends.length / 3; i < max; ++i, i1 += 3, i2 += 3) {
            int f = fading[i];
            if (f <= 0) {
                continue;
            }
            scratchQuad[0] = starts[i1];
            scratchQuad[1] = starts[i2];
            scratchQuad[2] = ends[i1];
            scratchQuad[3] = ends[i2];
            camera.toScreen(scratchQuad, scratchQuad);
            int x1 = scratchQuad[0];
            int y1 = scratchQuad[1];
            int x2 = scratchQuad[2];
            int y2 = scratchQuad[3];

            if (x1 < 0 || x1 >= 320 || y1 < 0 || y1 >= 240
                    || x2 < 0 || x2 >= 320 || y2 < 0 || y2 >= 240) {
                continue;
            }

            // Blend from c2 (faded) to c1 (fresh).
            int fade = (f < time) ? (f << 8) / time : 256;
            // Red and blue are blended together under the 0xff00ff mask and green on its own under
            // 0xff00, each product shifted down by 8.
            int cbl = c2 & 0xff00ff;
            int cgl = c2 & 0xff00;
            int fcol = ((cbl + (fade * ((c1 & 0xff00ff) - cbl) >>> 8)) & 0xff00ff)
                    | ((cgl + (fade * ((c1 & 0xff00) - cgl) >>> 8)) & 0xff00);
            g.setColor(fcol);

            g.drawLine(x1, y1, x2, y2);
        }
    }

    /**
     * Popup over the race: a box centred vertically, with one row per item plus one spare row of
     * height, starting at x 61. The selected row gets a highlight and its prerendered image from
     * menuIcons; the other rows are drawn as outlined small text.
     */
    private static void drawPopupMenu(Graphics g, MenuModel m) {
        String[] items = m.items;
        int sel = m.selected;
        int rowHeight = smallFont.height + 6;
        int listHeight = (items.length + 1) * rowHeight;
        int boxHeight = listHeight + 8;
        // >> binds looser than minus, so this is (240 - boxHeight) / 2.
        int boxY = 240 - boxHeight >> 1;
        int startY = boxY + 2 + 2 + (rowHeight >> 1);
        g.setClip(0, 0, 320, 240);
        drawBox(g, 61, boxY, 195, boxHeight);
        int ry = startY;
        for (int j = 0; j < items.length; j++) {
            int yt = ry + 3;
            g.setClip(0, 0, 320, 240);
            if (j == sel) {
                g.setColor(15765789);
                g.fillRect(70, ry, 183, rowHeight);
                g.drawImage(menuIcons[j], 78, yt, Graphics.TOP | Graphics.LEFT);
            } else {
                smallFont.drawStringOutlined(g, items[j], 78, yt, Graphics.TOP | Graphics.LEFT);
            }
            ry += rowHeight;
        }
    }

    /**
     * Draws list rows from LIST_START_Y. Only item types 1 and 2 draw a row, type 8 adds half a
     * row of space, and other types take no space. The selected row uses menuFont over a highlight
     * band from x 63 to the right edge.
     */
    public static void drawMenu(Graphics g, MenuModel m) {

        String[] items = m.items;
        byte[] types = m.itemTypes;
        int sel = m.selected;
        // defaultFont is the inherited field that update sets to smallFont.
        int rowHeight = defaultFont.height + 6;

        int ry = LIST_START_Y;

        int iw = menuFlags != null ? menuFlags.getWidth() : 0;

        for (int j = 0; j < items.length; ++j) {
            byte type = types[j];
            BitmapFont fnt = defaultFont;
            if (type == 1 || type == 2) {
                g.setClip(0, 0, 320, 240);
                int yt = ry + 3;

                if (j == sel) {
                    fnt = menuFont;
                    g.setColor(15765789);
                    g.fillRect(63, ry, 257, rowHeight);
                }

                int x = 71;
                String str = items[j];
                // A prefix such as "3,Name" shows row 3 of the flag strip before the text. The
                // prefix must parse as an int, or Integer.parseInt throws.
                int ci = str.indexOf(',');
                if (ci >= 0) {
                    int ic = Integer.parseInt(str.substring(0, ci));
                    str = str.substring(ci + 1);
                    int cyi = ry + ((rowHeight - menuFlagHeight) >> 1);
                    int y1 = menuFlagHeight * ic;
                    g.setClip(71, cyi, iw, menuFlagHeight);
                    g.drawImage(menuFlags, 71, cyi - y1, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, 320, 240);
                    // Text after a flag starts right after the flag's width.
                    x = 71 + iw;
                }

                fnt.drawString(g, str, x, yt, Graphics.TOP | Graphics.LEFT);
                ry += rowHeight;
            } else if (type == 8) {
                ry += rowHeight >> 1;
            }
        }
    }

    /**
     * Draws the selected item's text centred at y between two arrows. arrowsImage holds eight
     * frames side by side: the left arrow shows frame 0, or frame 4 on the first item, and the
     * right arrow shows frame 1, or frame 5 on the last item.
     */
    private static void drawSelector(Graphics g, MenuModel m, int y) {

        String[] pItems = m.items;
        int sel = m.selected;

        final int arrowWidth = arrowsImage.getWidth() >> 3;
        final int arrowHeight = arrowsImage.getHeight();
        int cy = y - (arrowHeight >> 1);

        int rx = 20;
        if (sel == 0) {
            rx = 20 - 4 * arrowWidth;
        }
        g.setClip(20, cy, arrowWidth, arrowHeight);
        g.drawImage(arrowsImage, rx, cy, Graphics.TOP | Graphics.LEFT);

        int rightX = 300 - arrowWidth;
        rx = rightX - arrowWidth;
        if (sel == pItems.length - 1) {
            rx -= 4 * arrowWidth;
        }
        g.setClip(rightX, cy, arrowWidth, arrowHeight);
        g.drawImage(arrowsImage, rx, cy, Graphics.TOP | Graphics.LEFT);

        int yt = y - (smallFont.height >> 1);
        smallFont.drawString(g, pItems[sel], 160, yt, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Returns which of 8 directions (0 = +x, counted towards +y) the vector points to.
     */
    private static int octant(int dx, int dy, int fallback) {
        if (dx == 0 && dy == 0) {
            return fallback;
        }
        // dy is scaled by 1024 so it can be compared with dx times 424 and dx times 2472 in whole
        // numbers: the first test separates 0 and 4 from the diagonals, the second separates the
        // diagonals from 2 and 6. With dx 10 and dy 3 the result is 0, with dx 10 and dy 10 it is
        // 1, and with dx 0 and dy 5 it is 2.
        int scaledY = dy << 10;
        if (dx >= 0) {
            if (scaledY >= 0) {
                if (dx * 424 > scaledY) {
                    return 0;
                }
                if (dx * 2472 > scaledY) {
                    return 1;
                }
                return 2;
            }
            if (dx * 424 > -scaledY) {
                return 0;
            }
            if (dx * 2472 > -scaledY) {
                return 7;
            }
            return 6;
        }
        // For negative dx the factors are negated so the products stay positive.
        if (scaledY > 0) {
            if (dx * -424 > scaledY) {
                return 4;
            }
            if (dx * -2472 > scaledY) {
                return 3;
            }
            return 2;
        }
        if (dx * -424 > -scaledY) {
            return 4;
        }
        if (dx * -2472 > -scaledY) {
            return 5;
        }
        return 6;
    }

    /**
     * Lays the background image between topY and the screen bottom, centred in that space when it
     * fits and bottom-aligned otherwise, fills above and below it with solid colours, and puts the
     * header logo at the top. With topY 80 and a 120 pixel image, the image starts at y 100.
     */
    public static void drawBackdrop(Graphics g) {
        g.setClip(0, 0, 320, 240);
        int height = backgroundTop.getHeight();
        int free = 240 - topY - height;
        int y = free > 0 ? topY + (240 - topY - height) / 2 : 240 - height;
        g.drawImage(backgroundTop, 0, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        g.fillRect(0, 0, 320, y);
        int bottom = y + height;
        g.setColor(3771857);
        g.fillRect(0, bottom, 320, 240 - bottom);
        g.drawImage(headerLogo, 160, 9, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Titles use bigFont at y 60; init derives topY from the same 60 and the bigFont height, so
     * content starts below the title.
     */
    public static void drawTitle(Graphics g, String title) {
        bigFont.drawString(g, title, 10, 60, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws an outer rectangle, an inner panel inset by 2 pixels and a 4 pixel shadow on the right
     * and bottom, so the box covers w + 4 by h + 4 pixels.
     */
    private static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(16777215);
        g.fillRect(x, y, w, h);
        g.setColor(8700910);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(1196646);
        g.fillRect(x + w, y + 4, 4, h);
        g.fillRect(x + 4, y + h, w, 4);
    }

    /**
     * Draws wrapped small text centred in the content area and returns the y of its first line. A
     * '\n' at the start of a line is skipped, and one trailing space, or failing that one leading
     * space, is trimmed.
     */
    private static int drawCenteredText(Graphics g, String str) {
        int lh = smallFont.height + 1;
        if (lastText != str) {
            lastText = str;
            // This cache is shared with drawTextBox; both wrap with smallFont at width 280, so the
            // breaks are the same whichever method made them.
            lineCount = wrapText(str, smallFont, lineBreaks, 280) - 1;
        }
        int textHeight = lineCount * lh;
        // The text is placed (contentHeight - textHeight) / 2 below topY; 5 lines of 13 pixels in
        // 129 give startY = topY + 32.
        int startY = topY + (contentHeight - textHeight >> 1);
        int y = startY;
        for (int i = 0; i < lineCount; i++, y += lh) {
            int firstChar = str.charAt(lineBreaks[i]) != '\n'
                    ? lineBreaks[i]
                    : lineBreaks[i] + 1;
            if (lineBreaks[i + 1] - firstChar > 0) {
                String sub = str.substring(firstChar, lineBreaks[i + 1]);
                if (sub.charAt(sub.length() - 1) == ' ') {
                    sub = sub.substring(0, sub.length() - 1);
                } else if (sub.charAt(0) == ' ') {
                    sub = sub.substring(1, sub.length());
                }
                smallFont.drawString(g, sub, 160, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
        return startY;
    }

    /**
     * Draws text in a box centred on the screen or in the content area, scrolling when it is
     * taller than the text area. When the string changes it rewraps, sets textFits, and either
     * sets up scrolling through AppState.initScroll or resets scrollOffset to 0.
     */
    public static void drawTextBox(final Graphics g, final String str) {

        int viewHeight = AppState.isFullScreenText() ? 240 : contentHeight;
        int padding = 2;
        // textAreaHeight is the text height left once an arrow row and 2 + 2 pixels of padding are
        // taken above and below.
        int textAreaHeight = viewHeight - 2 * (arrowsImage.getHeight() + padding + padding);
        int lh = smallFont.height + 1;
        int textWidth = 280;

        if (lastText != str) {
            lastText = str;

            textFits = true;
            lineCount = wrapText(str, smallFont, lineBreaks, textWidth) - 1;

            // The wrapped lines plus one spare line, less one pixel, are compared against the text
            // area.
            int wrappedHeight = (lineCount + 1) * lh - 1;

            if (wrappedHeight > textAreaHeight) {
                textFits = false;
                int scrollHeight = lineCount * lh - 1;
                AppState.initScroll(scrollHeight, textAreaHeight, false);
            } else {
                AppState.scrollOffset = 0;
            }
        }

        // The box width follows the unwrapped width capped at 280, so short texts get a narrow
        // box.
        int x1 = smallFont.stringWidth(str);
        if (x1 > textWidth) {
            x1 = textWidth;
        }

        // One line more than the text is reserved, capped at the area; when the text fits, textY
        // moves down half a line, so the spare line splits into equal top and bottom margins.
        int x2 = (lineCount + 1) * lh;
        if (x2 > textAreaHeight) {
            x2 = textAreaHeight;
        }

        int boxWidth = x1 + 8;
        int boxHeight = x2 + 8;
        int boxX = 158 - (boxWidth >> 1);
        int boxY;

        if (AppState.isFullScreenText()) {
            boxY = 120 - (boxHeight >> 1);
        } else {
            boxY = (bottomY + topY - boxHeight) >> 1;
        }
        int textY = boxY + padding + padding;

        if (textFits) {
            textY += lh >> 1;
        }

        int clipX = boxX + padding;
        int clipY = boxY + padding;
        int clipW = boxWidth - padding - padding;
        int clipH = boxHeight - padding - padding;

        g.setClip(0, 0, 320, 240);
        drawBox(g, boxX, boxY, boxWidth, boxHeight);
        int fromLine = AppState.scrollOffset / lh;
        int maxY = clipY + clipH;
        for (int i = fromLine, y = textY - (AppState.scrollOffset % lh); y <= maxY && i < lineCount; ++i, y += lh) {
            int firstChar = str.charAt(lineBreaks[i]) != '\n'
                    ? lineBreaks[i]
                    : lineBreaks[i] + 1;

            x1 = (lineBreaks[i + 1] - firstChar);
            if (x1 > 0) {
                String sub = str.substring(firstChar, lineBreaks[i + 1]);
                if (sub.charAt(sub.length() - 1) == ' ') {
                    sub = sub.substring(0, sub.length() - 1);
                } else if (sub.charAt(0) == ' ') {
                    sub = sub.substring(1, sub.length());
                }
                g.setClip(clipX, clipY, clipW, clipH);
                smallFont.drawStringOutlined(g, sub, 158, y, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // Arrows show whenever the lines overflow the area, and each arrow's frame tells whether
        // that direction can still scroll.
        if (lineCount * lh > textAreaHeight) {
            drawScrollArrows(g, 160, boxY - 4, boxY + boxHeight + 4,
                    AppState.canScrollUp, AppState.canScrollDown);
        }

    }

    /**
     * The up arrow sits above top and uses frame 7 when enabled and frame 3 otherwise; the down
     * arrow starts at bottom and uses frame 6 or frame 2.
     */
    private static void drawScrollArrows(Graphics g,
            final int centerX, final int top,
            final int bottom, final boolean topEnabled, final boolean btmEnabled) {

        int arw = arrowsImage.getWidth() >> 3;
        int arh = arrowsImage.getHeight();
        int x = centerX - (arw >> 1);

        int ty = top - arh;
        int sx = topEnabled ? x - 7 * arw : x - 3 * arw;
        g.setClip(x, ty, arw, arh);
        g.drawImage(arrowsImage, sx, ty, Graphics.TOP | Graphics.LEFT);

        sx = btmEnabled ? x - 6 * arw : x - 2 * arw;
        g.setClip(x, bottom, arw, arh);
        g.drawImage(arrowsImage, sx, bottom, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Builds the menu resources from pack 1: three fonts and the backdrop images, then drops pack
     * 1's data blocks with mask 2 while keeping its images, so flagsImage stays usable. It then
     * fixes the layout: a title area of 60 plus the bigFont height, a soft-key area of titleHeight
     * plus 5, and 12 more pixels taken off the content height.
     */
    private static void init() {
        loadPack((byte) 1);

        bigFont = new BitmapFont(getImage(9), getData(6));
        titleFont = new BitmapFont(getImage(8), getData(5));
        titleHeight = titleFont.height;
        menuFont = new BitmapFont(getImage(7), getData(4));

        backgroundTop = getImage(2);
        headerLogo = getImage(3);

        unloadPack((byte) 1, (byte) 2);

        flagsImage = getImage(5);

        int th = 4;
        bottomY = 240 - titleHeight - 1 - th;

        topY = 60 + bigFont.height;
        int hh = 12;
        contentHeight = (bottomY - topY) - hh;

        initialized = true;
    }

    /**
     * Drops the menu fonts and images, then pack 1's images and data with mask 3, and clears
     * initialized so that a later init reads pack 1 again. buildMenuIcons calls it in loading step
     * 2.
     */
    private static void releaseMenuResources() {
        bigFont = null;
        titleFont = null;
        menuFont = null;
        backgroundTop = null;
        headerLogo = null;
        flagsImage = null;
        initialized = false;

        System.gc();

        unloadPack((byte) 1, (byte) 3);
    }

    /**
     * Renders the string into a new image of its exact width and font height over a solid colour,
     * so it can be drawn after the font itself has been released.
     */
    private static final Image renderLabel(String str, BitmapFont font, int color) {
        final int tw = font.stringWidth(str);
        final int th = font.height;
        final Image label = Image.createImage(tw, th);
        Graphics gc = label.getGraphics();
        gc.setColor(color);
        gc.fillRect(0, 0, tw, th);
        font.drawString(gc, str, 0, 0, Graphics.TOP | Graphics.LEFT);
        return label;
    }

    /**
     * Prepares the resources a state needs; each case pairs with the same case in unload, and
     * states without a case load nothing.
     */
    public static void load(int i) {

        switch (i) {
            case 1:
            case 103: {
                if (!initialized) {
                    init();
                }
                // The strip of 10 team flags also gives the menu's flags.
                menuFlags = flagsImage;
                menuFlagHeight = flagsImage.getHeight() / 10;
                return;
            }
            // State 3 also needs the menu resources; the splash images come from resource files
            // outside the packs.
            case 3: {
                if (!initialized) {
                    init();
                }

                splashLogo = AppState.loadImage("/splash1.png");
                splashSeal = AppState.loadImage("/splash2.png");
                break;
            }
            case 101:
            case 118: {
                // rowMarker is used by drawLevelMarkers and stays until unload(101) or
                // unload(118).
                rowMarker = getImage(4);
                return;
            }
            case 106:
            {
                // The crews are drawn with the in-game fonts, which are made from pack 2. Loading
                // step 3 reads pack 2 afresh (its first data slot is empty), so it recolours
                // untouched bytes again.
                loadPack((byte) 2);
                loadInGameFonts();
                // rankBadge is read from one of pack 1's image slots.
                rankBadge = getImage(6);
                Boat b[] = AppState.getBoats();
                labelA = new TextLine(b[0].getSkipperName());
                labelB = new TextLine(b[1].getSkipperName());
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Frees what load or the loading steps gave a state, then runs System.gc for every state, even
     * one without a case.
     */
    public static void unload(int i) {
        switch (i) {
            case 1:
            case 103: {
                menuFlags = null;
                break;
            }
            case 3:
                splashLogo = null;
                splashSeal = null;
                break;
            case 20: {
                // Clearing lastText forces the next text box to rewrap even if the same String
                // object comes back.
                lastText = null;
                break;
            }
            case 101:
            case 118: {
                rowMarker = null;
                break;
            }
            case 105: // game
            {
                nextBuoyImage = null;
                buoyArrowStrip = null;
                gridImageA = null;
                gridImageB = null;
                helmImage = null;
                helmDotImage = null;
                footerBar = null;
                timerStrip = null;
                grayFont = null;
                teamBanners[0] = null;
                teamBanners[1] = null;
                bannerImage = null;
                faultIcon = null;
                for (int j = 0; j < menuIcons.length; j++) {
                    menuIcons[j] = null;
                }
                // After the race, packs 2 and 3 lose both images and data, and because loading
                // step 2 released the menu resources, init rebuilds them for the menus.
                unloadPack((byte) 2, (byte) 3);
                unloadPack((byte) 3, (byte) 3);
                if (!initialized) {
                    init();
                }
                break;
            }
            case 106: {
                labelA = null;
                labelB = null;
                rankBadge = null;
                blueFont = null;
                whiteFont = null;
                break;
            }
            default: {
                break;
            }
        }
        System.gc();
    }

    /**
     * For the loading state, runs one step per call and then falls into state 0; state 0 reads
     * pack 0 and builds smallFont, defaultFont and arrowsImage once.
     */
    public static void update(int state, int elapsed) {

        switch (state) {
            case 104: {

                switch (AppState.getLoadingStep()) {
                    // Loading steps run in this order on purpose. Banners (1) still need
                    // flagsImage and icons (2) still need menuFont, and step 2 then releases
                    // both. loadingPercent records the bar percentage reached after each step.
                    case 1: {
                        buildTeamBanners();
                        loadingPercent = 10;
                        break;
                    }
                    case 2: {
                        buildMenuIcons();
                        loadingPercent = 15;
                        break;
                    }
                    case 3: {
                        loadSprites();
                        loadingPercent = 50;
                        break;
                    }
                    case 4: {
                        loadHudImages();
                        loadingPercent = 65;
                        break;
                    }
                    case 5: {
                        loadBuoyImages();
                        loadingPercent = 85;
                        break;
                    }
                    case 6: {
                        loadSeaImages();
                        loadingPercent = 100;
                        break;
                    }
                    default:
                        break;
                }
                System.gc();
                // falls through: the default font is also needed here
            }
            case 0:
            {
                // smallFont being null is the test for whether pack 0's font still has to be
                // built; nothing here sets it back to null.
                if (smallFont == null) {
                    loadPack((byte) 0);
                    smallFont = new BitmapFont(getImage(1), getData(3));
                    defaultFont = smallFont;
                    arrowsImage = getImage(0);
                }
                break;
            }
            case 105: // Jeu
            {
                mapOriginX += 0 * elapsed / 1000;
                mapOriginY += 0 * elapsed / 1000;
                mapOffsetX += 0 * elapsed / 1000;
                mapOffsetY += 0 * elapsed / 1000;
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Clamps value into 0 to max, then draws a frame and an inner bar 2 pixels in from each side
     * whose width is (w - 4) * value / max; with w 256 the loading bar at 50 of 100 is 126 pixels
     * wide.
     */
    private static void drawProgressBar(Graphics g, final int x,
            final int y,
            final int w,
            final int h,
            final int max,
            int value) {

        if (value < 0) {
            value = 0;
        } else if (value > max) {
            value = max;
        }

        g.setClip(x, y, w, h);
        g.setColor(8700910);
        g.fillRect(x, y, w, h);

        g.setColor(16777215);
        g.drawRect(x, y, w - 1, h - 1);

        int iw = ((w - 4) * value) / max;
        g.setColor(15765789);
        g.fillRect(x + 2, y + 2, iw, h - 4);

    }

    /**
     * Créé les bandeaux des équipes.
     */
    private static void buildTeamBanners() {
        // Builds two 61 by 19 banners: boat 0's flag and name are left-aligned from x 1 and boat
        // 1's are right-aligned from x 60, each name starting one pixel past the flag. With a 20
        // pixel flag, boat 1's name ends at x 39.
        int sw = 61;
        int sh = 19;
        teamBanners[0] = Image.createImage(sw, sh);
        teamBanners[1] = Image.createImage(sw, sh);

        // The banner font is read from its own two resource files and lives only for this method.
        BitmapFont tmpFnt = new BitmapFont("/boatFont.png", "/boatFont.b2f");
        int ty = (sh - tmpFnt.height) >> 1;

        int ix = 1;

        int iw = flagsImage.getWidth();
        int ih = flagsImage.getHeight() / 10;

        Boat[] boats = AppState.getBoats();
        // There are two banner slots, so only two boats can have a banner.
        for (int i = 0; i < boats.length; i++) {
            int tpos = i == 0 ? 0 : sw;
            int idir = i == 0 ? 1 : -1;
            int fo = i == 0 ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT;
            Image img = teamBanners[i];
            Graphics gc = img.getGraphics();
            gc.setColor(16777215);
            gc.fillRect(0, 0, sw, sh);
            int team = AppState.teamIds[i];
            int ni = tpos + idir * ix;
            int cy = sh - ih >> 1;
            // flagsImage is a vertical strip of 10 equal rows, and flagRows maps a team id
            // to its row. For example, team 0 uses row 4, which starts at 4 * ih.
            int flagY = flagRows[team] * ih;
            gc.setClip(0, cy, sw, ih);
            gc.drawImage(flagsImage, ni, cy - flagY, fo);

            tmpFnt.drawString(gc, AppState.teamNames[team], tpos + idir * (ix + iw + ix), ty, fo);
        }
        System.gc();
    }

    /**
     * Allocate menu icons, and release some less important resources.
     */
    private static void buildMenuIcons() {
        // Renders each popup item into its own image, as it looks when selected, before
        // releaseMenuResources drops menuFont.
        String[] items = AppState.getPopupMenu().items;
        menuIcons = new Image[items.length];
        for (int i1 = 0; i1 < items.length; i1++) {
            String str = items[i1];
            menuIcons[i1] = renderLabel(str, menuFont, 15765789);
        }
        releaseMenuResources();
    }

    /**
     * Loading step 3: reads pack 2 and builds the in-game fonts and the boat sprites between
     * AppState.startHeavyLoad and endHeavyLoad, then drops pack 2's data blocks but keeps its
     * images for steps 4 and 5.
     */
    private static void loadSprites() {
        loadPack((byte) 2);

        AppState.startHeavyLoad();
        loadInGameFonts();
        try {
            Sprite[] sprites = new Sprite[3];
            spriteSet[0] = sprites;
            spriteSet[2] = getImage(25);
            loadSailSprites(sprites);
            loadBoatSprites(sprites);
        } catch (IOException ignored) {
        }
        AppState.endHeavyLoad();
        unloadPack((byte) 2, (byte) 2);
    }

    /**
     * For each boat, picks a hull image through hullIndices and a "/spi" image by team id, both
     * read as resource files, and sets their anchors and screen bounds before passing spriteSet to
     * the boat.
     */
    private static void loadBoatSprites(Sprite[] sprites) throws IOException {
        Image imgHull = null;
        Image imgSpi = null;
        Sprite sprHull;
        Sprite sprSpi;
        Boat[] boats = AppState.getBoats();
        String imgHullName;
        String imgSpiName;
        for (int i1 = 0; i1 < boats.length; i1++) {
            Boat boat = boats[i1];
            int teamID = AppState.teamIds[i1];

            imgHullName = new StringBuffer().append("/hull").append(hullIndices[teamID]).append(".png").toString();
            imgSpiName = new StringBuffer().append("/spi").append(teamID).append(".png").toString();

            imgHull = AppState.loadImage(imgHullName);
            imgSpi = AppState.loadImage(imgSpiName);

            sprHull = new Sprite(imgHull);
            sprHull.setAnchor(7, 31);
            sprHull.setBounds(0, 0, 320, 240);
            spriteSet[1] = sprHull;

            sprSpi = new Sprite(imgSpi);
            sprSpi.setAnchor(17, 35);
            sprSpi.setBounds(0, 0, 320, 240);
            sprites[2] = sprSpi;

            boat.setSprites(spriteSet);
        }
    }

    /**
     * Two sprites from pack 2 images 17 and 16 fill slots 0 and 1 of the array held in
     * spriteSet[0]; slot 2 is filled for each boat.
     */
    private static void loadSailSprites(Sprite[] sprites) throws IOException {
        Sprite sprStrip = new Sprite(getImage(17));
        sprStrip.setAnchor(2, 0);
        sprStrip.setBounds(0, 0, 320, 240);
        sprites[0] = sprStrip;

        sprStrip = new Sprite(getImage(16));
        sprStrip.setAnchor(2, 24);
        sprStrip.setBounds(0, 0, 320, 240);
        sprites[1] = sprStrip;
    }

    /**
     * Builds three fonts from one PNG held in a pack 2 data block: blueFont as stored, then
     * grayFont and whiteFont after tinting the palette. Each tint starts from the palette
     * extracted at the start, so the tints do not compound, but the bytes of data block 9 are
     * changed in place and keep the last tint.
     */
    private static void loadInGameFonts() {
        byte[] fontPng = getData(9);
        Image img = Image.createImage(fontPng, 0, fontPng.length);
        blueFont = new BitmapFont(img, getData(8));

        // The same font image is recoloured by swapping its palette.
        byte[] palette = AppState.extractPalette(fontPng);
        byte[] color = new byte[palette.length];
        AppState.tintPalette(palette, color, 14483456);
        AppState.applyPalette(fontPng, color, AppState.paletteOffset());
        img = Image.createImage(fontPng, 0, fontPng.length);
        grayFont = new BitmapFont(img, getData(8));

        AppState.tintPalette(palette, color, 0);
        AppState.applyPalette(fontPng, color, AppState.paletteOffset());
        img = Image.createImage(fontPng, 0, fontPng.length);
        whiteFont = new BitmapFont(img, getData(8));

        System.gc();
    }

    /**
     * Loading step 4: HUD images, then the first arrow projection and the race camera set-up.
     */
    private static void loadHudImages() {
        helmImage = getImage(14);
        timerStrip = getImage(12);
        helmDotImage = getImage(15);
        footerBar = getImage(24);
        faultIcon = getImage(13);
        bannerImage = getImage(21);

        // The arrow is projected here because lastWindAngle starts at 0 and drawWindArrow
        // re-projects only when the angle changes. A first wind angle of 0 would otherwise leave
        // every point at 0.
        projectArrow(AppState.getWindAngle());
        Boat playerBoat = AppState.getBoats()[0];
        Camera camera = AppState.getCamera();
        final int boatLength = playerBoat.getLength();
        // The zoom is scaled to the boat's length: a length of 100 gives 5120 by 3840.
        point[0] = 512000 / boatLength;
        point[1] = 384000 / boatLength;
        camera.setZoom(point);
        playerBoat.centerCamera(camera);
        Sprite.clearCache();
    }

    /**
     * Loading step 5: reads pack 3 and fills all six spriteSet slots with buoy images, then gives
     * the same array to every buoy.
     */
    private static void loadBuoyImages() {

        loadPack((byte) 3);
        spriteSet[0] = getImage(10);
        spriteSet[3] = getImage(22);
        spriteSet[4] = getImage(23);
        spriteSet[1] = getImage(18);
        spriteSet[2] = getImage(19);
        spriteSet[5] = getImage(26);
        Buoy[] buoys = AppState.getBuoys();
        for (int i1 = 0; i1 < buoys.length; i1++) {
            buoys[i1].setSprites(spriteSet);
        }
        nextBuoyImage = getImage(20);
        buoyArrowStrip = getImage(11);

    }

    private static void loadSeaImages() {
        // Loading step 6: the two sea layer images from pack 3.
        gridImageA = getImage(34);
        gridImageB = getImage(33);
    }

    /**
     * Writes the speed as text followed by " kt" in positions 2 to 4; a '0' in position 0 becomes
     * a space, so if formatNumber gives "07" the result reads " 7 kt".
     */
    private static void formatKnots(int knots, char[] dest) {
        AppState.formatNumber(0, knots, dest);
        if (dest[0] == '0') {
            dest[0] = ' ';
        }
        dest[2] = ' ';
        dest[3] = 'k';
        dest[4] = 't';
    }

    /**
     * Affichage du loading screen.
     *
     * @param g Utilisé dans app.
     * @return True.
     */
    public static boolean drawSplash(Graphics g) {

        // Draws the splash on a solid background: the logo centred horizontally, then three square
        // frames of splashSeal, each h2 wide and tall, under the logo's right edge. It always
        // returns true.
        g.setColor(2235935);
        g.setClip(0, 0, 320, 240);
        g.fillRect(0, 0, 320, 240);

        final int h1 = splashLogo.getHeight();
        final int h2 = splashSeal.getHeight();
        final int totalH = h1 + 2 * h2 + 4; // big logo + spacing + small logos
        final int baseY = (240 - totalH) >> 1;
        final int logoX = (320 + splashLogo.getWidth()) >> 1;

        g.drawImage(splashLogo,
                logoX, baseY, Graphics.TOP | Graphics.RIGHT);

        final int spacing = 2;
        final int y1 = baseY + (spacing + h1);
        final int x1 = logoX - (spacing + h2);
        // splashSeal holds square frames side by side: shifting it left by 2 * h2 puts frame 2 in
        // this clip, the square below shows frame 1, and the last square, to its left, shows frame
        // 0.
        g.setClip(x1, y1, h2, h2);
        g.drawImage(splashSeal,
                x1 - (h2 << 1), y1,
                Graphics.TOP | Graphics.LEFT);
        final int y2 = y1 + (spacing + h2);
        g.setClip(x1, y2, h2, h2);
        g.drawImage(splashSeal,
                x1 - h2, y2,
                Graphics.TOP | Graphics.LEFT);

        final int x2 = x1 - (spacing + h2);
        g.setClip(x2, y2, h2, h2);
        g.drawImage(splashSeal,
                x2, y2,
                Graphics.TOP | Graphics.LEFT);

        return true;
    }

    private static void drawOptionalText(Graphics g, String str, int x, int y, int b) {
        if (str != null) {
            drawTitleText(g, str, x, y, b);
        }
    }

    private static void drawTitleText(Graphics g, String str, int x, int y, int b) {
        titleFont.drawString(g, str, x, y, b);
    }

    public static void drawSoftKeys(final Graphics g,
            final String l, final String r) {
        // A null label draws nothing.
        drawOptionalText(g, l, 4, 236, Graphics.BOTTOM | Graphics.LEFT);
        drawOptionalText(g, r, 316, 236, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private static Image getImage(int index) {
        return images[index];
    }

    public static byte[] getData(int index) {
        return dataBlocks[index];
    }

    public static void unloadPack(byte pack, byte unloadMask) {
        // Bit 0 of unloadMask frees the pack's images and bit 1 its data blocks, over the pack's
        // slot range; mask 3 frees both.
        if ((unloadMask & 0x01) != 0) {
            for (int i = imageGroupOffsets[pack];
                    i < imageGroupOffsets[pack + 1]; ++i) {
                images[i] = null;
            }
        }
        if ((unloadMask & 0x02) != 0) {
            for (int i = dataGroupOffsets[pack];
                    i < dataGroupOffsets[pack + 1]; ++i) {
                dataBlocks[i] = null;
            }
        }
        System.gc();
        System.gc();
    }

    /**
     * Reads pack file /P<pack>.bin into the pack's slots. It returns early only when the pack's
     * first image slot and first data slot are both filled, so after unloadPack drops only the
     * data, the whole pack is read again and every slot reassigned.
     */
    public static void loadPack(byte pack) {
        if (images[imageGroupOffsets[pack]] != null
                && dataBlocks[dataGroupOffsets[pack]] != null) {
            return;
        }

        String packUrl = "/P" + pack + ".bin";
        DataInputStream in = new DataInputStream(packUrl.
                getClass().getResourceAsStream(packUrl));
        try {
            // Header: 4 skipped bytes, the largest entry size, the image and data counts, and a 16
            // byte header shared by type 2 images; then each entry is a type byte, a length short
            // and the payload.
            in.skipBytes(4);
            int maxBufLen = in.readShort();
            byte[] imgDataBuf = new byte[maxBufLen];
            byte numImages = in.readByte();
            byte numData = in.readByte();
            byte[] sharedHeader = new byte[16];
            in.readFully(sharedHeader);

            int currImg = imageGroupOffsets[pack];
            int currData = dataGroupOffsets[pack];

            // Every entry advances its slot counter even with length 0, which leaves that slot
            // null, so slot numbers keep matching the offset tables.
            for (int i = 0; i < (numImages + numData); i++) {
                byte type = in.readByte();
                int length = in.readShort();

                switch (type) {
                    // Data block
                    case 0:
                        if (length > 0) {
                            dataBlocks[currData] = new byte[length];
                            in.readFully(dataBlocks[currData], 0, length);
                        }
                        currData++;
                        break;
                    // Image stored without its first 16 bytes; the pack's shared header is put in front
                    case 2:
                        // imgDataBuf is reused for each image and sized from the pack's largest
                        // entry, which must cover 16 + length for type 2 entries.
                        if (length > 0) {
                            System.arraycopy(sharedHeader, 0,
                                    imgDataBuf, 0, 16);
                            in.readFully(imgDataBuf, 16, length);
                            images[currImg] = Image.createImage(imgDataBuf,
                                    0, 16 + length);
                        }
                        currImg++;
                        break;
                    // Complete image
                    default:
                        if (length > 0) {
                            in.readFully(imgDataBuf, 0, length);
                            images[currImg] = Image.createImage(imgDataBuf,
                                    0, length);
                        }
                        currImg++;
                        break;
                }
            }
            in.close();
        } catch (Exception ex) {
        }
        System.gc();
    }

    /**
     * Sets the slot offsets of each pack and sizes images and dataBlocks to the last offsets, 35
     * and 13.
     */
    public static void initTables() {
        imageGroupOffsets = new byte[]{
            0, 2, 10, 26, 35
        };
        dataGroupOffsets = new byte[]{
            0, 4, 7, 13, 13
        };
        String[][] images = new String[][]{
            {
                "/arrows.png", "/whiteFont.png" // 2
            },
            {
                "/background.png", "/backgroundTitle.png",
                "/difficulty.png", "/flags.png",
                "/menuBuoys.png", "/orangeFont.png",
                "/smallFont.png", "/titleFont.png" //8
            },
            {
                "/buoy.png", "/buoyArrows.png",
                "/chrono.png", "/fault.png", "/helm.png",
                "/helmDot.png", "/jib.png", "/mainSail.png",
                "/miniBuoy.png", "/miniBuoyFocus.png",
                "/nextBuoy.png", "/rankingCorners.png",
                "/sideArrow.png", "/sideArrow2.png",
                "/timeBanner.png", "/warning.png" //16
            },
            {
                "/buoyShadow.png", "/cloud0.png",
                "/cloud1.png", "/cloud2.png",
                "/cloudShadow0.png", "/cloudShadow1.png",
                "/cloudShadow2.png", "/foam.png",
                "/sea.png" //9
            }
        };
        String[][] data = new String[][]{
            {
                "/cos.tbl", "/missions.bin",
                "/sqrt.tbl", "/whiteFont.b2f" // 4
            },
            {
                "/orangeFont.b2f", "/smallFont.b2f",
                "/titleFont.b2f" // 3
            },
            {
                "/hull.png_raw", "/inGameFont.b2f",
                "/inGameFont.png_raw", "/jib.b2s",
                "/mainSail.b2s", "/spi.png_raw" // 6
            },
            new String[0]
        };
        RaceView.images = new Image[35];
        dataBlocks = new byte[13][];
        byte[] signature = {66, 50, 80, 10};
    }
}
