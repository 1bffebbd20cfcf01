/*
 * Drives the visibility command-line tools end to end on synthetic OpenCV scenes, checking the XML
 * and CSV files they write. drawScenes runs once before any test and fills the static image paths
 * in the shared temporary directory. The scenes are a two-point image, a near-only image and an
 * image with one point beyond the near one, plus two 40x40 reference edge cuts. Each test then
 * writes a point configuration with writePoints and runs one stage: the per-image handler,
 * point-config creation from CSV, rewriting of stored result XML, or one of the two CSV exports.
 * The last test writes into the station's fixed configuration directory and deletes those files in
 * its finally block.
 */
package com.caltenia.remoteObserver.visibility.automated;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import com.caltenia.log.Log;

public class VisibilityToolsTest {

	/** The shipped settings, as a station lays them out under /opt/ims/cfg/station/remoteObserver. */
	static final String SETTINGS = "../cfg/station/remoteObserver/ImagePrevailingVisibilityCfg.xml";

	/** Top-left corners of the near (300 m) and far (2000 m) points; each point is a 40x40 cut. */
	static final int[] NEAR = { 20, 20 };
	/**
	 * Each 40x40 cut fits inside the 320x240 scene without touching another: near spans
	 * (20,20)-(59,59) and far spans (200,100)-(239,139).
	 */
	static final int[] FAR = { 200, 100 };
	/** Top-left corner of a point 20 m beyond the near one, drawn only in pan 90's scene of the export. */
	static final int[] BEYOND_NEAR = { 120, 160 };

	@TempDir
	static Path dir;

	/**
	 * Absolute paths of the PNG files written by drawScenes; each test reads them, so drawScenes
	 * must have run first.
	 */
	static String sceneBoth;
	static String sceneNearOnly;
	static String sceneBeyondNearOnly;
	static String edgesNear;
	static String edgesFar;

	@BeforeAll
	static void drawScenes() {
		// The OpenCV native library must be loaded before the first Mat is created, or the native
		// calls fail to link.
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		// The two-point scene is kept so that both reference cuts come from the same image as
		// sceneBoth.
		Mat both = scene(NEAR, FAR);
		sceneBoth = write(both, "both.png");
		sceneNearOnly = write(scene(NEAR), "near.png");
		sceneBeyondNearOnly = write(scene(BEYOND_NEAR), "beyond-near.png");
		// Each cut holds only its own rectangle at the same offset, so edgesNear also matches the
		// near-only and beyond-near scenes at their corners.
		edgesNear = write(edges(both, NEAR), "edges-near.png");
		edgesFar = write(edges(both, FAR), "edges-far.png");
	}

	static Mat scene(int[]... shapes) {
		// Black 3-channel image with 240 rows and 320 columns; any point not drawn stays black and
		// yields no edges.
		Mat image = Mat.zeros(240, 320, CvType.CV_8UC3);
		for (int[] s : shapes) {
			// Filled (thickness -1) white box from offset (10,12) to (28,26) inside the 40x40 cut,
			// leaving a black border so the whole outline falls in the cut; for NEAR the box spans
			// (30,32)-(48,46).
			Imgproc.rectangle(image, new Point(s[0] + 10, s[1] + 12), new Point(s[0] + 28, s[1] + 26), new Scalar(255, 255, 255), -1);
		}
		return image;
	}

	/** The reference edges of the point's cut, found as the estimator finds them. */
	static Mat edges(Mat scene, int[] point) {
		Mat edges = new Mat();
		// The Rect makes a view of the scene limited to the point's cut, which is converted to one
		// gray channel before edge detection.
		Imgproc.cvtColor(new Mat(scene, new Rect(point[0], point[1], 40, 40)), edges, Imgproc.COLOR_BGR2GRAY);
		// A negative sigma lets OpenCV derive it from the 3x3 kernel size.
		Imgproc.GaussianBlur(edges, edges, new Size(3, 3), -1);
		Imgproc.Canny(edges, edges, 100, 200);
		return edges;
	}

	static String write(Mat image, String name) {
		String path = dir.resolve(name).toString();
		// imwrite returns false when it cannot write, so setup stops here rather than failing
		// later on a missing file; the .png suffix picks the encoder.
		assertTrue(Imgcodecs.imwrite(path, image));
		return path;
	}

	/** VPConfig-<pan>.xml with the near and the far point in that direction. */
	static void writePoints(File configDir, int pan) {
		VisiblePointsCfg cfg = new VisiblePointsCfg();
		// Points are added near first, so result lists put the near point at index 0 and the far
		// one at index 1.
		cfg.add(NEAR[0], NEAR[1], 300, pan, edgesNear);
		cfg.add(FAR[0], FAR[1], 2000, pan, edgesFar);
		// The directory is created before writing; the pan is padded to three digits, so pan 45
		// gives VPConfig-045.xml.
		configDir.mkdirs();
		cfg.makeCfg(new File(configDir, String.format("VPConfig-%03d.xml", pan)));
	}

	/** Runs ImageVisibilityHandler on the scene without the far point. */
	static PointVisibilityResultsCfg handle(File outDir, String name, int pan, File configDir) {
		// The image is always the near-only scene, so the near point should be found and the far
		// one should not.
		ImageVisibilityHandler.main(new String[] { sceneNearOnly, outDir.toString(), name, String.format("p-%03d", pan), "1",
				configDir.toString(), SETTINGS });
		PointVisibilityResultsCfg results = new PointVisibilityResultsCfg();
		// The handler writes <name>.xml into outDir, and getCfg returning null would mean that
		// file could not be read.
		assertNotNull(results.getCfg(new File(outDir, name + ".xml")));
		return results;
	}

	@Test
	void imageVisibilityHandlerFindsThePointsTheImageShows() {
		File configDir = dir.resolve("handler-cfg").toFile();
		writePoints(configDir, 45);
		File out = dir.resolve("handler-out").toFile();
		out.mkdirs();
		PointVisibilityResultsCfg results = handle(out, "result", 45, configDir);
		// The direction comes from the pan handed to the handler as "p-045".
		assertEquals(45, results.direction);
		PointVisibilityResultsCfg.PVRCfg near = results.pvrList.get(0);
		// The near cut in the scene equals its reference exactly, which gives a match of 1.0 with
		// no horizontal shift.
		assertTrue(near.isVisible);
		assertEquals(1.0, near.match);
		assertEquals(Integer.valueOf(0), near.xShift);
		assertEquals(200.0, near.floatingThr);
		assertEquals(300.0, near.distance);
		assertEquals(40, near.width);
		// The far rectangle is absent from the near-only scene, so its match drops to 0.0 and the
		// point is not visible.
		assertFalse(results.pvrList.get(1).isVisible);
		assertEquals(0.0, results.pvrList.get(1).match);
		assertTrue(new File(out, "result.png").exists());
		// With an output directory that does not exist, the handler throws IllegalStateException;
		// the last argument is only the assertion's message.
		assertThrows(IllegalStateException.class, () -> ImageVisibilityHandler.main(new String[] { sceneNearOnly,
				dir.resolve("no-such-dir").toString(), "result", "p-045", "0", configDir.toString(), SETTINGS }), "nothing written");

		// The estimator is called directly on the two-point scene, where both references are
		// present, so every result must be visible.
		ImageVisibilityEstimator estimator = new ImageVisibilityEstimator(sceneBoth,
				List.of(new VisiblePoint(edgesNear, NEAR[0], NEAR[1], 300, 0), new VisiblePoint(edgesFar, FAR[0], FAR[1], 2000, 0)), SETTINGS);
		assertTrue(estimator.getVisibility().stream().allMatch(r -> r.isVisible));
	}

	@Test
	void createVPAndCsvConversionWriteThePointConfig() throws Exception {
		Path export = Files.createDirectories(dir.resolve("export"));
		Files.copy(Paths.get(edgesNear), export.resolve("near.png"));
		Files.copy(Paths.get(edgesFar), export.resolve("far.png"));
		Path csv = dir.resolve("points.csv");
		// Semicolon-separated CSV with a header row; the image paths are relative to the export
		// directory.
		Files.writeString(csv, "path;x;y;dist;azimuth\nnear.png;20;20;300;90\nfar.png;200;100;2000;90\n");
		CreateVP.main(new String[] { csv.toString(), export.toString(), "true" });
		CreateVP.main(new String[] { csv.toString(), export.toString(), "true" }); // the copies exist now
		VisiblePointsCfg created = new VisiblePointsCfg();
		assertNotNull(created.getCfg(export.resolve("VPConfig-090.xml").toFile()));
		// The id is built as x_y_azimuth_distance, so the far row (200, 100, azimuth 90, 2000 m)
		// gives 200_100_90_2000.
		assertEquals("200_100_90_2000", created.vpList.get(1).getId());
		assertTrue(Files.exists(export.resolve("copy/near.png")));
		assertTrue(Files.exists(export.resolve("copy/far.png")));
		// A CSV that does not exist makes CreateVP throw UncheckedIOException.
		assertThrows(UncheckedIOException.class, () -> CreateVP.main(new String[] { dir.resolve("missing.csv").toString(), export.toString(), "true" }));

		// This CSV uses a different header name, a fractional distance and an absolute image path,
		// and ends in a blank line that must not become a point.
		Files.writeString(csv, "path;x;y;distance;azimuth\n" + edgesNear + ";20;20;300.5;135\n\n");
		// The XML is written beside the CSV under the same base name, here points.xml.
		VisibilityUtils.convertCSVconfig2XMLconfig(csv.toFile());
		// No assertThrows here: a missing CSV writes nothing and raises no exception.
		VisibilityUtils.convertCSVconfig2XMLconfig(dir.resolve("missing.csv").toFile());
		assertFalse(Files.exists(dir.resolve("missing.xml")), "no CSV, no XML");
		VisiblePointsCfg converted = new VisiblePointsCfg();
		converted.getCfg(dir.resolve("points.xml").toFile());
		assertEquals(1, converted.vpList.size());
		assertEquals(300.5, converted.vpList.get(0).getDistVal());
		assertEquals(135.0, converted.vpList.get(0).azimuth);
		assertEquals(edgesNear, converted.vpList.get(0).path);
	}

	@Test
	void correctHistoricalXMLRewritesDirectionAndFormat() throws Exception {
		Path src = Files.createDirectories(dir.resolve("history/2024/01"));
		PointVisibilityResultsCfg old = new PointVisibilityResultsCfg();
		// Two empty entries are added, and only the first is marked visible so that later steps
		// can be shown to keep that flag.
		old.add();
		old.add();
		old.pvrList.get(0).isVisible = true;
		old.makeCfg(src.resolve("IMSGEN_VISIBILITY_090045_0001.xml").toFile());
		File configDir = dir.resolve("history-cfg").toFile();
		writePoints(configDir, 45);

		Path out = dir.resolve("corrected");
		// The subdirectory path below the source root is mirrored under the output root.
		CorrectHistoricalXML.main(new String[] { dir.resolve("history").toString(), out.toString(), "direction" });
		PointVisibilityResultsCfg directed = new PointVisibilityResultsCfg();
		assertNotNull(directed.getCfg(out.resolve("2024/01/IMSGEN_VISIBILITY_090045_0001.xml").toFile()));
		assertEquals(45, directed.direction);
		// In "direction" mode the entries keep their coordinates, so x stays 0 without a point
		// configuration.
		assertEquals(0, directed.pvrList.get(1).x);

		Path formatted = dir.resolve("formatted");
		// "format" mode takes the point configuration directory and fills in coordinates and
		// distances from VPConfig-045.xml while keeping the stored visibility flags.
		CorrectHistoricalXML.main(new String[] { dir.resolve("history").toString(), formatted.toString(), "format", configDir.toString() });
		PointVisibilityResultsCfg converted = new PointVisibilityResultsCfg();
		assertNotNull(converted.getCfg(formatted.resolve("2024/01/IMSGEN_VISIBILITY_090045_0001.xml").toFile()));
		assertEquals(FAR[0], converted.pvrList.get(1).x);
		assertEquals(2000.0, converted.pvrList.get(1).distance);
		assertTrue(converted.pvrList.get(0).isVisible);
	}

	static final long SLOT = 1704110400000L; // 2024-01-01 12:00 UTC

	@Test
	void visibilityPropertyExportWritesARowPerPointResult() throws Exception {
		File configDir = dir.resolve("property-cfg").toFile();
		writePoints(configDir, 90);
		// The handler's result goes into a pan-named subdirectory of the date tree that the export
		// scans.
		File panDir = dir.resolve("property/2024/01/01/IMSGEN_VISIBILITY_XML-090-090").toFile();
		panDir.mkdirs();
		handle(panDir, "IMSGEN_VISIBILITY-090-090-202401011200", 90, configDir);

		Path csv = dir.resolve("property.csv");
		// The window runs from SLOT to 1800000 ms (30 minutes) later, and this covers the single
		// result written above.
		VisibilityPropertyExport.main(new String[] { "" + SLOT, "" + (SLOT + 1800000), dir.resolve("property").toString(), csv.toString() });
		List<String> rows = Files.readAllLines(csv);
		// The expected rows are one header row plus one row for each point of the single result.
		assertEquals(3, rows.size());
		assertEquals("202401011200;true;200.0;1.0;300.0;0;0;90.0;20;20;40;40;20_20_90_300", rows.get(1));
		// Only the start of the far row is checked; the rest of that row is not pinned.
		assertTrue(rows.get(2).startsWith("202401011200;false;25.0;0.0;2000.0;"), rows.get(2));
	}

	@Test
	void visibilityExportComputesPrevailingVisibilityOfEightPans() throws Exception {
		// Visibility reads the point configuration of every pan from the station's fixed directory
		File stationDir = new File("/opt/ims/cfg/station/remoteObserver/automated");
		Path root = dir.resolve("export-root");
		File[] results = new File[8];
		try {
			// There are eight pans at 45-degree steps (0 to 315), and each result file goes in
			// slot pan / 45.
			for (int pan = 0; pan < 360; pan += 45) {
				writePoints(stationDir, pan);
				File panDir = root.resolve(String.format("2024/01/01/IMSGEN_XML_VISIBILITY_090-%03d", pan)).toFile();
				panDir.mkdirs();
				String name = String.format("IMSGEN_VISIBILITY_090-%03d_20240101T120000,000Z", pan);
				results[pan / 45] = new File(panDir, name + ".xml");
				if (pan != 90) {
					// For every pan except 90, the near-only scene leaves the near point visible
					// and the far one hidden.
					handle(panDir, name, pan, stationDir);
					continue;
				}
				// pan 90: the near point hidden, a visible one 20 m beyond it outvotes it in the old algorithm alone
				VisiblePointsCfg cfg = new VisiblePointsCfg();
				File config = new File(stationDir, "VPConfig-090.xml");
				cfg.getCfg(config);
				// A third point at 320 m reuses the near reference and sits where the beyond-near
				// scene draws its box, so at pan 90 only this point is visible.
				cfg.add(BEYOND_NEAR[0], BEYOND_NEAR[1], 320, pan, edgesNear);
				cfg.makeCfg(config);
				ImageVisibilityHandler.main(new String[] { sceneBeyondNearOnly, panDir.toString(), name, "p-090", "1", stationDir.toString(), SETTINGS });
			}
			Path csv = dir.resolve("visibility.csv");
			VisibilityExport.main(new String[] { "" + SLOT, "" + (SLOT + 1800000), root.toString(), csv.toString() });
			List<String> rows = Files.readAllLines(csv);
			// The expected rows are the header plus one row for the single half-hour slot.
			assertEquals(2, rows.size());
			// with the backward check, the farthest visible point before the group that decides; pan 90's hidden near
			// point is a minimum of the new algorithms alone
			assertEquals("202401011200;NR;NR;2000.00;2000.00;300.00;90;320.00;2000.00;320.00", rows.get(1));

			Visibility backward = new Visibility(new Log("visibility"));
			// The same eight result files are loaded directly, so the backward-check value can be
			// asserted on its own.
			backward.initVisibility(results, 8, 7, SETTINGS);
			assertEquals(320.0, backward.calcVisibilityForAllDirectionsDependDistBackwardCheck());
			assertEquals(320.0, backward.getMaxVisibility(), "the farthest visible point, with the backward check alone");
		} finally {
			// The VPConfig files are removed even when an assertion fails, so the fixed station
			// directory holds no test configurations afterwards.
			for (int pan = 0; pan < 360; pan += 45) {
				new File(stationDir, String.format("VPConfig-%03d.xml", pan)).delete();
			}
		}
	}
}
