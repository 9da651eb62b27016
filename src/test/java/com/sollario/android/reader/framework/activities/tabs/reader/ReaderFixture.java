/*
 * Supplies the reader tests with a served publication and with helpers to drive and inspect the
 * reader. serve must run first in each setUp. It resets the local server and answers the edition
 * list, the PDF of E1, a zip holding E0, and empty object and link lists; tests may then add more
 * specific answers. open starts the reader through the shared controller. The inspection helpers
 * read private fields by reflection to reach a document's pages, annotations and dictionary
 * entries.
 */
package com.sollario.android.reader.framework.activities.tabs.reader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sollario.droid.vistahub.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import soldebex.PDF.Annot;
import soldebex.PDF.Annots.Link;
import soldebex.PDF.Rect;
import soldebex.SDF.Obj;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Shared setup of the reader tests: a served edition list with a 2-page 600x800 PDF, and stand-in inspection. */
final class ReaderFixture {

	/**
	 * E0 is a zip and E1 a plain PDF, so a test picks either download path by its choice of
	 * edition; both name the same publication.
	 */
	static final String LIST = "<editions>"
			+ "<edition editionguid=\"E0\" name=\"June\" url=\"https://mobile.reader.example/E0.zip\" publication=\"Golf Weekly\"/>"
			+ "<edition editionguid=\"E1\" name=\"May\" url=\"https://mobile.reader.example/E1.pdf\" publication=\"Golf Weekly\"/></editions>";
	/**
	 * The two pages share a 600x800 MediaBox, the page size that every point calculation in the
	 * tests assumes.
	 */
	static final String PDF = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
			+ "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 600 800] >> endobj\n"
			+ "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n4 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
			+ "trailer << /Root 1 0 R >>\n%%EOF\n";

	static void serve() throws Exception {
		LocalServer.reset();
		LocalServer.answer("get_android_editions.aspx?pguid=P1", 200, LIST);
		LocalServer.answer("E1.pdf", 200, PDF);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("E0.pdf"));
			// ISO-8859-1 writes each character as one byte, so the PDF text reaches the zip
			// unchanged.
			out.write(PDF.getBytes("ISO-8859-1"));
		}
		LocalServer.answer("E0.zip", 200, zip.toByteArray(), "application/zip");
		LocalServer.answer("get_pxml.aspx", 200, "<objects/>");
		LocalServer.answer("links.aspx", 200, "<links/>");
	}

	/**
	 * Holds the controller of the last reader opened, so a test can drive its later lifecycle,
	 * such as destroy.
	 */
	static ActivityController<PS_ReaderModule> controller;

	/**
	 * Every intent names publication P1; the edition extra is added only when one is given.
	 */
	static Intent intent(String edition) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PS_ReaderModule.class).putExtra("pubGUID", "P1");
		return edition == null ? i : i.putExtra("editionGUID", edition);
	}

	/** Starts the reader as launchEdition does and waits until it shows the edition or closes. */
	static PS_ReaderModule open(String edition) {
		controller = Robolectric.buildActivity(PS_ReaderModule.class, intent(edition));
		PS_ReaderModule r = controller.setup().get();
		// Returns once the atex loader exists, meaning the edition is open, or once the reader is
		// finishing after a failure.
		LocalServer.waitFor(() -> r.atexLoader != null || r.isFinishing());
		return r;
	}

	static void write(String path, String text) throws Exception {
		// Creates the parent folders first, because cache and edition paths may not exist yet.
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(text.getBytes("ISO-8859-1"));
		}
	}

	/**
	 * Coordinates are whole percent of the page. The more argument is pasted in raw, so it must
	 * already be attribute text such as rect="yes".
	 */
	static String link(int page, String url, int x, int y, int w, int h, String more) {
		return "<link page=\"" + page + "\" url=\"" + url + "\" x=\"" + x + "\" y=\"" + y + "\" w=\"" + w + "\" h=\"" + h + "\" " + more + "/>";
	}

	static byte[] png() {
		// A solid green image 40 by 30 pixels, so tests can recognise a served image by its
		// pixels.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.GREEN);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A private field of a stand-in or loader. */
	static Object get(Object o, String name) {
		// Walks up the class chain because the field may be declared in a superclass; a class
		// without the field is skipped.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (ReflectiveOperationException e) {
			}
		}
		throw new AssertionError("no field " + name);
	}

	@SuppressWarnings("unchecked")
	static List<Annot> annots(PS_Reader r, int page) {
		// Pages are numbered from 1 here but stored from index 0.
		return (List<Annot>) get(((List<?>) get(r.doc, "mPages")).get(page - 1), "mAnnots");
	}

	/** An entry (C, IC, CA, BS, ...) of the annotation's dictionary, null when absent. */
	static double[] entry(Annot a, String key) {
		Obj o = ((Obj) get(a, "mObj")).findObj(key);
		return o == null ? null : o.getNumbers();
	}

	static String uri(Annot a) {
		// Reads the URI entry from the action of the annotation viewed as a link.
		return new Link(a).getAction().getSDFObj().findObj("URI").getAsPDFText();
	}

	static double[] rect(Annot a) {
		Rect r = a.getRect();
		return new double[] {r.getX1(), r.getY1(), r.getX2(), r.getY2()};
	}

	/** Taps the view at page point x, y of the current page and lets the tap be confirmed. */
	static void tap(PS_Reader r, double x, double y) {
		// Converts the page point to view coordinates of the current page, so callers give x and y
		// in PDF units counted from the bottom.
		double[] p = r.pdfView.convPagePtToClientPt(x, y, r.pdfView.getCurrentPage());
		long t = SystemClock.uptimeMillis();
		View v = r.pdfView;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) p[0], (float) p[1], 0));
		// Down and up share the spot and are 20 ms apart, so the pair reads as a single short tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, (float) p[0], (float) p[1], 0));
		// Idling a full second lets delayed main-looper work run before the caller checks the
		// result.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
