/*
 * Runs VisibilityDescriptionCfg's RPC methods through the observer test server, using the
 * PostgreSQL setup from DBDataProviderTest. startServer reuses that setup, deletes saved
 * visibility blocks around TIME, writes one automated visible point with a blank 30×40 edge image
 * to a fixed station path, and loads the block. Tests read the per-point descriptions, save
 * observer marks and point configurations, compute prevailing visibility from labelled points, and
 * check translated messages with Czech selected. The assertions depend on the sample configuration
 * defining four points.
 */
package com.caltenia.remoteObserver.visibility;

import static com.caltenia.xplatform.rpc.TestServer.call;
import static com.caltenia.xplatform.rpc.TestServer.observer;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

import com.caltenia.agentspace.agents.LoaderAgent;
import com.caltenia.database.DBDataProvider;
import com.caltenia.database.DBDataProviderTest;
import com.caltenia.i18n.I18n;
import com.caltenia.ims.data.Length;
import com.caltenia.ims.data.Visibility;
import com.caltenia.remoteObserver.visibility.automated.VisiblePointsCfg;

public class VisibilityDescriptionTest {

	static final String CFG = VisibilityDescriptionCfg.class.getName();
	static final File AUTOMATED = new File("/opt/ims/cfg/station/remoteObserver/automated/VPConfig-090.xml");
	static final long TIME = 1704110400000L;

	@TempDir
	static Path dir;

	@BeforeAll
	static void startServer() throws Exception {
		// Writes the database configuration; tables are created if missing but not dropped. Only
		// save/Visibility blocks within one millisecond of TIME are removed.
		DBDataProviderTest.configure();
		DBDataProvider db = new DBDataProvider();
		db.connect();
		db.createAllTables();
		db.deleteMatchBlockFromTo(TIME - 1, TIME + 1, "^save/Visibility");
		db.commit();
		db.disconnect();
		// Starts the observer test server before any call uses it.
		observer();
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		String image = dir.resolve("edges.png").toString();
		// Mat.zeros takes rows then columns, so the image is 30 pixels wide, the width checked
		// below.
		Imgcodecs.imwrite(image, Mat.zeros(40, 30, CvType.CV_8UC1));
		VisiblePointsCfg points = new VisiblePointsCfg();
		points.add(20, 20, 2000, 90, image);
		AUTOMATED.getParentFile().mkdirs();
		points.makeCfg(AUTOMATED);
		LoaderAgent.load(VisibilityDescriptionCfg.BLOCK_NAME);
	}

	@AfterAll
	static void removePoints() {
		// Removes the file written to the fixed path so that its point does not carry into later
		// runs.
		AUTOMATED.delete();
	}

	static VisibilityPoint[] desc(Long time) throws Exception {
		return (VisibilityPoint[]) call(observer(), CFG, "getVisibilityDesc", time);
	}

	@Test
	void observerMarksAreSavedAndReturnedWithTheConfiguredPoints() throws Exception {
		VisibilityPoint[] points = desc(TIME);
		assertEquals(4, points.length);
		// Labels with no saved marks report NOT_SET. Only the second point carries the automated
		// point written in startServer.
		assertEquals(VisibilityDescriptionCfg.VISIBILITY_NOT_SET, points[0].labels[1].visibility);
		assertNull(points[0].aiPoints);
		VisiblePointsCfg.VPCfg ai = points[1].aiPoints.get(0);
		assertEquals(30, ai.width);
		assertEquals("/edges.png", ai.tomcatPath.substring(ai.tomcatPath.lastIndexOf('/')));

		points[0].labels[0].visibility = VisibilityDescriptionCfg.VISIBILITY_VISIBLE;
		points[0].labels[1].visibility = VisibilityDescriptionCfg.VISIBILITY_OBSCURED;
		call(observer(), CFG, "saveVisibilityDesc", TIME, points);
		VisibilityPoint[] saved = desc(TIME);
		assertEquals(VisibilityDescriptionCfg.VISIBILITY_VISIBLE, saved[0].labels[0].visibility);
		assertEquals(VisibilityDescriptionCfg.VISIBILITY_OBSCURED, saved[0].labels[1].visibility);
		// Marks were saved for TIME only, so TIME + 1 still reads as unset.
		assertEquals(VisibilityDescriptionCfg.VISIBILITY_NOT_SET, desc(TIME + 1)[0].labels[0].visibility);

		// The Czech language makes the server's refusal of a null time come back translated; the
		// finally restores English for the other tests.
		call(observer(), I18n.class.getName(), "setLanguage", "cs");
		try {
			InvocationTargetException refused = assertThrows(InvocationTargetException.class,
					() -> call(observer(), CFG, "saveVisibilityDesc", null, points));
			assertTrue(refused.getMessage().endsWith("Termín nebo ukládaný objekt chybí"), refused.getMessage());
		} finally {
			call(observer(), I18n.class.getName(), "setLanguage", "en");
		}
	}

	@Test
	void savedConfigurationIsSeenByTheNextRequest() throws Exception {
		VisibilityPoint[] original = desc(TIME + 3);
		// a point of its own, with neither labels nor ideal images
		VisibilityPoint[] two = { original[0], new VisibilityPoint(original[1].elevation, original[1].azimuth) };
		two[0].labels[0].visibility = VisibilityDescriptionCfg.VISIBILITY_VISIBLE;
		try {
			// The cast passes the array as one argument instead of spreading it over the varargs.
			call(observer(), CFG, "saveVisibilityDescCfg", (Object) two);
			VisibilityPoint[] now = desc(TIME + 2);
			assertEquals(2, now.length);
			// Saving the configuration does not keep the VISIBLE mark set above, and the added
			// point has no labels.
			assertEquals(VisibilityDescriptionCfg.VISIBILITY_NOT_SET, now[0].labels[0].visibility);
			assertNull(now[1].labels);
			call(observer(), CFG, "saveVisibilityDesc", TIME + 2, now);
			assertEquals(30, desc(TIME + 2)[1].aiPoints.get(0).width);
			// The saved configuration is written to the shared sample file, which is why the
			// finally restores the original four points.
			assertTrue(Files.readString(new File("../cfg/station/visibilityConf.xml").toPath()).contains("azimuth=\"90.0\""));
		} finally {
			call(observer(), CFG, "saveVisibilityDescCfg", (Object) original);
		}
		assertEquals(4, desc(TIME + 2).length);
	}

	@Test
	void visibilityInfoIsStoredAndPrevailingVisibilityComputed() throws Exception {
		assertNull(((VisibilityInfo) call(observer(), CFG, "getVisibilityInfo", TIME)).prevailingVis);

		VisibilityPoint[] points = desc(TIME + 3);
		// Each point gets a visible distance; labels at or below it are marked visible and farther
		// ones obscured. This yields 800 as prevailing and minimum visibility, in the direction of
		// the third point, and 8000 as the farthest visible point.
		double[] visible = { 5000, 8000, 800, 1200 };
		for (int i = 0; i < points.length; i++) {
			for (VisibilityPoint.Label label : points[i].labels) {
				label.visibility = label.dist.value <= visible[i] ? VisibilityDescriptionCfg.VISIBILITY_VISIBLE
						: VisibilityDescriptionCfg.VISIBILITY_OBSCURED;
			}
		}
		VisibilityInfo info = (VisibilityInfo) call(observer(), CFG, "getPrevailingVisibility", (Object) points);
		assertEquals(800.0, info.prevailingVis.value);
		assertEquals(800.0, info.minVis.value);
		assertEquals("S", info.dirVis.code);
		assertEquals(8000.0, info.rawDistantVisiblePoint[0].visibleDistance.value);

		call(observer(), CFG, "saveVisibilityInfo", TIME, info);
		VisibilityInfo stored = (VisibilityInfo) call(observer(), CFG, "getVisibilityInfo", TIME);
		assertEquals("S", stored.dirVis.code);
		assertEquals(4, stored.rawDistantVisiblePoint.length);

		VisibilityPoint[] three = { points[0], points[1], points[2] };
		// With only three of the points labelled, no result is computed.
		assertNull(call(observer(), CFG, "getPrevailingVisibility", (Object) three));

		VisibilityPoint.IdealVisibImage[] images = (VisibilityPoint.IdealVisibImage[]) call(observer(), CFG, "getPanoramaIdealImages");
		assertEquals("LABEL_TYPE_NIGHT", images[1].imageType);
	}

	@Test
	void visibilityPrintsTranslated() {
		// The Visibility text is translated, while Length prints only its value and unit.
		System.setProperty(I18n.IMS_LANGUAGE_PROPERTY, "cs");
		try {
			Visibility v = new Visibility();
			v.value = 1500.0;
			assertEquals("(Dohlednost 1500.0 m)", v.toString());
			Length l = new Length();
			l.value = 2.0;
			l.unit = "m";
			assertEquals("2.0 m", l.toString());
		} finally {
			System.clearProperty(I18n.IMS_LANGUAGE_PROPERTY);
		}
	}
}
