/* Stand-in for the PDF SDK's SDF Obj: a PDF object that is a string/name, a number array, or a dictionary,
 * optionally with stream content (the elements of a page or form XObject). */
package soldebex.SDF;

import java.util.ArrayList;
import java.util.HashMap;

import soldebex.PDF.Element;

public class Obj
{
	private final Object mValue;
	private final HashMap<String, Obj> mDict = new HashMap<String, Obj>();
	private final ArrayList<Element> mElements = new ArrayList<Element>();

	/** A dictionary. */
	public Obj()
	{
		this(null);
	}

	/** A String (text or name) or double[] (number or array) object. */
	public Obj(Object value)
	{
		mValue = value;
	}

	public Obj findObj(String key)
	{
		return mDict.get(key);
	}

	public Obj put(String key, Obj value)
	{
		mDict.put(key, value);
		return value;
	}

	public String getAsPDFText()
	{
		return (String)mValue;
	}

	public double[] getNumbers()
	{
		return (double[])mValue;
	}

	public void putRect(String key, double x1, double y1, double x2, double y2)
	{
		put(key, new Obj(new double[] {x1, y1, x2, y2}));
	}

	public void putName(String key, String name)
	{
		put(key, new Obj(name));
	}

	/** Content of a stream object, in drawing order. */
	public ArrayList<Element> getElements()
	{
		return mElements;
	}
}
