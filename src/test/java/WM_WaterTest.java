/*
 * Drives the WM_Water applet inside a real AWT Frame and checks its wave map, picture bending,
 * scrolling text, demo mode, frame loop and drawing helpers. Each test builds the applet through
 * applet(), which paints a checkerboard background, supplies default parameters that a test may
 * override in pairs, and calls init. Tests read and set the applet's fields directly (the wave
 * buffers CUR and NUO, MODE, SX, FPS) and call its drawing methods on their own BufferedImages,
 * reading pixels back with rgb and count. The Frame is disposed after each test, and tests that
 * build several applets call close between them.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.DebugGraphics;
import org.junit.After;
import org.junit.Test;

// The test plays the applet host: a Frame holding the applet, and one object that is
// both its AppletStub and its AppletContext, serving the parameters and in-memory pictures.
public class WM_WaterTest {
	/**
	 * The applet is given exactly these bounds, so a wave-map index i is the pixel (i % W, i / W).
	 */
	static final int W = 80, H = 60;
	/**
	 * The demo's scrolling text and the page a demo click opens, as the tests expect them.
	 */
	static final String AUTHOR = "http://www.applet-author.example";

	// the applet as the host drives it, keeping a copy of each frame that it paints
	static class Shown extends WM_Water {
		/**
		 * frames counts from 1, so the default stopAt of -1 never matches and painting goes on;
		 * disposed counts released Graphics.
		 */
		int frames, stopAt = -1, disposed;
		/**
		 * SX at each captured frame, giving the path of the scrolling text.
		 */
		List<Integer> sx = new ArrayList<>();
		BufferedImage shot;
		public void paint(Graphics g) {
			super.paint(g);
			if (EventQueue.isDispatchThread()) return; // the window's own repaints are not frames
			// A copy is taken so the next frame drawn into VSCREEN does not overwrite the last
			// shot.
			BufferedImage b = new BufferedImage(apDX, apDY, BufferedImage.TYPE_INT_RGB);
			b.getGraphics().drawImage(VSCREEN, 0, 0, null);
			shot = b; sx.add(SX);
			// Throwing lets a test call run() on its own thread and leave it after exactly stopAt
			// frames.
			if (++frames == stopAt) throw new IllegalStateException("end of frames");
		}
		public Graphics getGraphics() {
			// Each Graphics is wrapped so its dispose calls can be counted.
			return new DebugGraphics(super.getGraphics()) { public void dispose() { disposed++; super.dispose(); } };
		}
	}

	Frame frame = new Frame();
	/**
	 * URLs the applet asks the context to open through showDocument.
	 */
	List<URL> shown = new ArrayList<>();
	BufferedImage picture = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);

	@After public void close() { frame.dispose(); }

	Shown applet(String... over) throws Exception {
		// 4 by 4 squares alternate two colours; e.g. (5, 7) gives 1 + 1 = 2, even, so blue
		// 0x2040c0.
		for (int x = 0; x < W; x++) for (int y = 0; y < H; y++)
			picture.setRGB(x, y, ((x / 4 + y / 4) % 2 == 0) ? 0x2040c0 : 0xe0e0e0);
		// An 8 by 8 yellow square, placed by fgimgx 4 and fgimgy 37, which the frame test counts
		// as 64 yellow pixels.
		BufferedImage fg = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		Graphics fgg = fg.getGraphics(); fgg.setColor(Color.YELLOW); fgg.fillRect(0, 0, 8, 8);
		Map<String, Object> images = new HashMap<>();
		images.put("http://localhost/pics/bg.png", picture);
		images.put("http://localhost/pics/fg.png", fg);
		// Defaults as name and value pairs; the empty regcode makes the applet the demo.
		String[] p = { "regcode", "", "bgimg", "pics/bg.png", "fgimg", "pics/fg.png", "fgimgx", "4", "fgimgy", "37",
			"waterpow", "100000", "watersunf", "10", "waterdrops", "0", "watermode", "1", "scrolltext", "Hello",
			"scrolltexth", "20", "scrolltextdir", "0", "scrolltextsp", "5", "scrolltextcol", "00ff00",
			"scrolltextfont", "1", "bottomtext", "bottom", "bottomtextcol", "ff0000", "bottomtextalign", "1",
			"urltolink", "http://localhost/next.html" };
		Map<String, String> params = new HashMap<>();
		for (int i = 0; i < p.length; i += 2) params.put(p[i], p[i + 1]);
		// Overrides are put after the defaults, so a repeated name replaces its default value.
		for (int i = 0; i < over.length; i += 2) params.put(over[i], over[i + 1]);
		// The images map is keyed by the picture paths resolved against this base.
		URL base = new URL("http://localhost/page.html");
		// One proxy serves both interfaces, so getAppletContext can return the same object;
		// hashCode and equals are answered because Proxy routes them to the handler too.
		Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { AppletStub.class, AppletContext.class }, (self, m, a) -> {
				switch (m.getName()) {
					case "getParameter": return params.get(a[0]);
					case "getDocumentBase": case "getCodeBase": return base;
					case "getAppletContext": return self;
					case "getImage": return images.get(a[0].toString());
					case "showDocument": shown.add((URL) a[0]); return null;
					case "isActive": return true;
					case "hashCode": return 0;
					case "equals": return self == a[0];
					default: return null;
				}
			});
		Shown a = new Shown();
		a.setStub((AppletStub) host);
		// With no layout manager, setBounds alone gives the applet its W by H size.
		frame.setLayout(null);
		frame.add(a);
		a.setBounds(0, 0, W, H);
		frame.setSize(W + 40, H + 60);
		// The frame is shown before init so the applet is displayable and getGraphics does not
		// return null.
		frame.setVisible(true);
		// No browser drives the life cycle, so init is called here and start is left to the tests.
		a.init();
		return a;
	}

	static BufferedImage canvas() { return new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB); }

	/**
	 * The mask drops alpha so results compare with plain 0xRRGGBB constants.
	 */
	static int rgb(BufferedImage b, int x, int y) { return b.getRGB(x, y) & 0xffffff; }

	/**
	 * Counts pixels of colour col in the half-open rectangle [x0, x1) by [y0, y1).
	 */
	static int count(BufferedImage b, int x0, int y0, int x1, int y1, int col) {
		int n = 0;
		for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++) if (rgb(b, x, y) == col) n++;
		return n;
	}

	static List<Integer> nonzero(int[] map) {
		List<Integer> l = new ArrayList<>();
		for (int i = 0; i < map.length; i++) if (map[i] != 0) l.add(i);
		return l;
	}

	@Test public void waterBendsThePictureWhereTheWaveMapIsNotFlat() throws Exception {
		Shown a = applet();
		// INT_IMG holds the background row by row, W pixels wide.
		assertEquals(picture.getRGB(5, 7), a.INT_IMG[5 + 7 * W]);

		// each mode's wave source stands on its own edge
		int[][] edge = { { 0, W - 2 }, { 0, 2 }, { 1, H - 2 }, { 1, 2 } };
		for (int mode = 1; mode <= 5; mode++) {
			// Argument 2 clears the map, as the check after the damping loop shows, and gives XS
			// and YS their values for mode 5.
			a.MODE = mode; a.AR_wavemap(2);
			int xs = a.XS, ys = a.YS;
			// Argument 3 adds the current mode's wave sources into INT_WMAP[CUR].
			a.AR_wavemap(3);
			List<Integer> src = nonzero(a.INT_WMAP[a.CUR]);
			assertFalse("mode " + mode, src.isEmpty());
			for (int i : src) {
				if (mode == 5) assertEquals(xs + ys * W, i);
				else assertEquals("mode " + mode, edge[mode - 1][1], edge[mode - 1][0] == 0 ? i % W : i / W);
			}
			// In mode 5 the source moves in both x and y after each call.
			if (mode == 5) assertTrue(a.XS != xs && a.YS != ys);
		}
		// a bump spreads to its neighbours and fades away
		int c = W / 2 + (H / 2) * W;
		a.AR_wavemap(2);
		a.INT_WMAP[a.CUR][c] = 256;
		// Argument 0 computes one step from CUR into NUO; a 256 bump gives 120 at each neighbour.
		a.AR_wavemap(0);
		assertEquals(120, a.INT_WMAP[a.NUO][c + 1]);
		assertEquals(120, a.INT_WMAP[a.NUO][c - W]);
		// CUR and NUO are swapped before each step as a frame loop would; after 400 steps every
		// value lies below 64 in magnitude.
		for (int i = 0; i < 400; i++) { int m = a.CUR; a.CUR = a.NUO; a.NUO = m; a.AR_wavemap(0); }
		for (int v : a.INT_WMAP[a.NUO]) assertTrue(Math.abs(v) < 64);
		a.AR_wavemap(2);
		assertTrue(nonzero(a.INT_WMAP[a.NUO]).isEmpty());

		// flat water shows the picture as it is; a bump bends it at the bump alone
		BufferedImage out = canvas();
		// With c = -1 countSame skips no real pixel, so all W * H must equal the picture.
		a.AR_water(0, 0, out.getGraphics());
		assertEquals(W * H, countSame(out, -1));
		// A single 100 at c may change only c, c - 1 and c - W; countSame skips those three and
		// the left neighbour must differ.
		a.INT_WMAP[a.NUO][c] = 100;
		a.AR_water(0, 0, out.getGraphics());
		assertEquals(W * H - 3, countSame(out, c));
		assertTrue(rgb(out, W / 2 - 1, H / 2) != rgb(picture, W / 2 - 1, H / 2));

		// waterdrops 1 drops at random places, as often as watersunf says
		a.MODE = 0; a.DROPS = 1; a.SUNF = 0; a.AR_wavemap(2);
		for (int i = 0; i < 5; i++) a.AR_wavemap(3);
		assertFalse(nonzero(a.INT_WMAP[a.CUR]).isEmpty());
	}

	// pixels that show the picture as it is, outside the bump at c and its left and upper neighbours
	int countSame(BufferedImage out, int c) {
		int n = 0;
		for (int i = 0; i < W * H; i++)
			if (i != c && i != c - 1 && i != c - W && rgb(out, i % W, i / W) == rgb(picture, i % W, i / W)) n++;
		return n;
	}

	@Test public void scrollingTextMovesEachFrameAndComesBackFromTheOtherSide() throws Exception {
		for (String dir : new String[] { "0", "1" }) {
			// Speed 30 on an 80-pixel-wide applet makes the text leave and wrap within the 30
			// captured frames.
			Shown a = applet("scrolltextdir", dir, "scrolltextsp", "30");
			// Direction 1 moves right by 30 each frame, direction 0 left by 30.
			int width = a.getFontMetrics(a.f2).stringWidth(a.TEXT), step = dir.equals("1") ? 30 : -30;
			// Direction 1 starts just off the left edge at -width, direction 0 at the right edge
			// W.
			assertEquals(dir.equals("1") ? -width : W, a.SX);
			a.stopAt = 30;
			// fail() catches run() returning instead of being stopped by paint.
			try { a.run(); fail(); } catch (IllegalStateException end) { }
			int prev = dir.equals("1") ? -width : W, wraps = 0;
			for (int sx : a.sx) {
				// Any jump other than one step must be a wrap back to the start; e.g. direction 0
				// from 20 goes to -10 and may wrap only once that is at or below -width.
				if (sx != prev + step) {
					wraps++;
					assertEquals(dir.equals("1") ? -width : W, sx);
					assertTrue(dir.equals("1") ? prev + step >= W : prev + step <= -width);
				}
				prev = sx;
			}
			assertTrue(wraps > 0);
			close();
		}
	}

	@Test public void withoutAWellFormedRegcodeTheAppletIsTheDemo() throws Exception {
		// AR_verify gives an empty string for this malformed code, as it must for the demo case
		// below.
		assertEquals("", AR_util.AR_verify("X1234567891"));
		for (String code : new String[] { "", "X1234567891" }) {
			Shown a = applet("regcode", code);
			// _fi is 1 in the demo, and TEXT is replaced by the author URL.
			assertEquals(1, a._fi);
			assertEquals(AUTHOR, a.TEXT);
			close();
		}
	}

	@Test public void aClickInTheDemoOpensTheAuthorsSite() throws Exception {
		// A click at (3, 3) with no event object must open the author's site exactly once.
		applet().mouseUp(null, 3, 3);
		assertEquals(1, shown.size());
		assertEquals(AUTHOR, shown.get(0).toString());
	}

	@Test public void startDrawsFramesWithTheFpsCounterAndStopEndsThem() throws Exception {
		Shown a = applet();
		assertTrue(a.getAppletInfo().startsWith("Webmatic Water 1.1"));
		a.stopAt = 1;
		try { a.run(); fail(); } catch (IllegalStateException end) { }
		// FPS is already 1 after a single frame.
		assertEquals("the first frame is counted", 1, a.FPS);
		a.stopAt = -1;
		a.start();
		// Waits at most 200 * 20 ms, about four seconds, for 20 frames from the RUN thread.
		for (int i = 0; i < 200 && a.frames < 20; i++) Thread.sleep(20);
		a.stop();
		a.RUN.join(2000);
		assertFalse(a.RUN.isAlive());
		assertTrue(a.frames >= 20);
		// Up to two frames may still hold graphics not yet released when the thread ends.
		assertTrue("each frame's graphics released", a.disposed >= a.frames - 2);
		BufferedImage s = a.shot;
		// Red comes from the FPS counter top right and from bottomtextcol in the bottom rows;
		// green from scrolltextcol near mid-height.
		assertTrue("fps counter", count(s, W - 40, 0, W, 12, 0xff0000) > 0);
		assertTrue("(demo) label", count(s, 0, H - 12, W, H, 0xff0000) > 0);
		assertTrue("scrolling text", count(s, 0, H / 2 - 20, W, H / 2 + 4, 0x00ff00) > 0);
		assertEquals("foreground picture", 64, count(s, 4, 37, 12, 45, 0xffff00));
	}

	@Test public void drawingCallsPutLinesAndPolygonsWhereTheProjectionSays() throws Exception {
		Shown a = applet();
		BufferedImage b = canvas();
		Graphics g = b.getGraphics();
		a.AR_clear(g, Color.BLUE);
		assertEquals(W * H, count(b, 0, 0, W, H, 0x0000ff));
		a.AR_putpx(g, 3, 4, Color.WHITE);
		assertEquals(0xffffff, rgb(b, 3, 4));
		// at z 128 a point stands half as far from the centre
		a.AR_line(20, 10, 0, 0, 0, 0, 0, 0, Color.RED, 0, 0, 128, 40, 0, 128, 1, g);
		assertEquals(0xff0000, rgb(b, 38, 10));
		assertEquals(0x0000ff, rgb(b, 42, 10));
		// a triangle closed by its first point again; y points up
		AR_poly t = new AR_poly(4);
		t.punto[1].x = 20; t.punto[2].y = -20;
		a.AR_wire_poly(10, 30, 0, 0, 0, 0, 0, 0, Color.GREEN, t, 1, g);
		assertEquals(0x00ff00, rgb(b, 20, 30));
		assertEquals(0x00ff00, rgb(b, 10, 40));
		// (14, 34) lies inside the triangle, so the wire outline leaves it blue.
		assertEquals(0x0000ff, rgb(b, 14, 34));
		a.AR_fill_poly(40, 30, 0, 0, 0, 0, 0, 0, Color.WHITE, t, 1, g);
		// (44, 34) lies inside the filled triangle; (56, 46) lies outside it.
		assertEquals(0xffffff, rgb(b, 44, 34));
		assertEquals(0x0000ff, rgb(b, 56, 46));
		// turned by 90 degrees about z, the x axis points down
		a.AR_line(60, 5, 0, 0, 0, 0, 0, 90, Color.RED, 0, 0, 0, 10, 0, 0, 1, g);
		// The x-axis end at 10 lands below the origin at about (60, 15), so (60, 12) is on the
		// line.
		assertEquals(0xff0000, rgb(b, 60, 12));
	}

	@Test public void rainFallsAndComesBackAboveTheApplet() throws Exception {
		Shown a = applet();
		BufferedImage b = canvas();
		AR_drops r = new AR_drops(3);
		r.drop[0].x = 10; r.drop[0].y = 10;
		r.drop[1].x = 10; r.drop[1].y = H + 5;
		// Drop 0 falls by 5 from y 10 to 15; drop 2 at (0, 0) lies outside the counted square.
		a.AR_rain(2, 5, Color.WHITE, r, b.getGraphics());
		assertEquals(15, r.drop[0].y);
		assertEquals(6, count(b, 5, 5, 20, 20, 0xffffff));
		assertEquals(0xffffff, rgb(b, 11, 12));
		// Drop 1 started below the applet, so it is put back at a random x across the width and a
		// y above the top.
		assertTrue(r.drop[1].x >= 0 && r.drop[1].x <= W);
		assertTrue(r.drop[1].y >= -H && r.drop[1].y <= 0);
	}

	@Test public void starsComeNearerAndComeBackWhenTheyLeave() throws Exception {
		Shown a = applet();
		BufferedImage b = canvas();
		AR_stars s = new AR_stars(3);
		s.star[0].x = 8; s.star[0].y = -4; s.star[0].z = -64;
		s.star[1].x = 1000;
		a.AR_stars(40, 30, 0, 0, 0, 0, Color.WHITE, s, b.getGraphics());
		// z falls by one each call; star 0 lands at (56, 38), twice its x and y from the origin,
		// with y flipped.
		assertEquals(-65, s.star[0].z);
		assertEquals(0xffffff, rgb(b, 56, 38));
		// Star 1 at x 1000 is outside the view and is given a new position within half the applet,
		// x nonzero, z in [-200, 200].
		assertTrue(Math.abs(s.star[1].x) <= W / 2 && s.star[1].x != 0);
		assertTrue(Math.abs(s.star[1].y) <= H / 2);
		assertTrue(s.star[1].z >= -200 && s.star[1].z <= 200);
	}

	@Test public void utilConvertsAnglesAndDrawsWithinRange() {
		assertEquals(Math.PI, AR_util.AR_rad(180), 1e-12);
		assertEquals(90, AR_util.AR_deg(Math.PI / 2), 1e-12);
		boolean low = false, high = false;
		// AR_rand(5) must stay within 0 to 5 inclusive, and 1000 draws are expected to reach both
		// ends.
		for (int i = 0; i < 1000; i++) {
			int r = AR_util.AR_rand(5);
			assertTrue(r >= 0 && r <= 5);
			low |= r == 0; high |= r == 5;
		}
		assertTrue(low && high);
	}
}
