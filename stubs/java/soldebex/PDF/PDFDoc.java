/* Stand-in for the PDF SDK's PDFDoc: opens a PDF file and models its pages (page tree order, inherited MediaBox)
 * found in the file's plain (uncompressed) objects; a reentrant lock guards changes while the view draws. */
package soldebex.PDF;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import soldebex.Common.PDFNetException;

/**
 * Reads the whole file as Latin-1 text and indexes each "n g obj … endobj" body by object number.
 * It follows /Root to the catalog's /Pages, then walks the page tree depth first, so pages keep
 * tree order and each takes the nearest MediaBox above it. Objects inside compressed streams never
 * match.
 */
public class PDFDoc
{
	private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
	private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R\\b");
	private static final String NUM = "\\s*(-?[\\d.]+)";
	private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[" + NUM + NUM + NUM + NUM + "\\s*\\]");

	final ReentrantLock mLock = new ReentrantLock();
	final ArrayList<Page> mPages = new ArrayList<Page>();

	public PDFDoc(String path) throws PDFNetException
	{
		String text;
		try {
			text = new String(Files.readAllBytes(new File(path).toPath()), "ISO-8859-1");
		} catch (IOException e) {
			throw new PDFNetException("Cannot read " + path + ": " + e);
		}
		HashMap<String, String> objs = new HashMap<String, String>();
		Matcher m = OBJ.matcher(text);
		while (m.find()) objs.put(m.group(1), m.group(2));
		m = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R").matcher(text);
		String catalog = m.find() ? objs.get(m.group(1)) : null;
		m = catalog == null ? null : Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R").matcher(catalog);
		if (m == null || !m.find()) throw new PDFNetException("No page tree in " + path);
		addPages(objs, m.group(1), null);
		if (mPages.isEmpty()) throw new PDFNetException("No pages in " + path);
	}

	/** Walks the page tree node num in order; a node's MediaBox is inherited by the pages under it. */
	private void addPages(HashMap<String, String> objs, String num, double[] box) throws PDFNetException
	{
		String node = objs.get(num);
		if (node == null) throw new PDFNetException("Missing page tree object " + num);
		Matcher b = BOX.matcher(node);
		if (b.find()) box = new double[] {Double.parseDouble(b.group(1)), Double.parseDouble(b.group(2)),
				Double.parseDouble(b.group(3)), Double.parseDouble(b.group(4))};
		Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(node);
		if (node.matches("(?s).*/Type\\s*/Pages\\b.*") && kids.find()) {
			Matcher k = REF.matcher(kids.group(1));
			while (k.find()) addPages(objs, k.group(1), box);
		} else {
			if (box == null) throw new PDFNetException("Page object " + num + " has no MediaBox");
			mPages.add(new Page(this, box));
		}
	}

	public int getPageCount()
	{
		return mPages.size();
	}

	/** Pages are numbered from 1. */
	public Page getPage(int pageNum) throws PDFNetException
	{
		if (pageNum < 1 || pageNum > mPages.size()) throw new PDFNetException("No page " + pageNum);
		return mPages.get(pageNum - 1);
	}

	public void lock()
	{
		mLock.lock();
	}

	public boolean tryLock()
	{
		return mLock.tryLock();
	}

	public void unlock() throws PDFNetException
	{
		if (!mLock.isHeldByCurrentThread()) throw new PDFNetException("PDFDoc.unlock without lock");
		mLock.unlock();
	}
}
