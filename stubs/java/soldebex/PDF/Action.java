/* Stand-in for the PDF SDK's Action: an action dictionary; URI actions (S /URI, URI (text)) are the kind modelled. */
package soldebex.PDF;

import soldebex.SDF.Obj;

public class Action
{
	public static final int e_GoTo = 0;
	public static final int e_URI = 5;

	private final Obj mObj;

	public Action(Obj obj)
	{
		mObj = obj;
	}

	public static Action createURI(PDFDoc doc, String uri)
	{
		Obj o = new Obj();
		o.putName("S", "URI");
		o.put("URI", new Obj(uri));
		return new Action(o);
	}

	/** -1 for kinds other than GoTo and URI. */
	public int getType()
	{
		String s = mObj.findObj("S").getAsPDFText();
		return s.equals("URI") ? e_URI : s.equals("GoTo") ? e_GoTo : -1;
	}

	public Obj getSDFObj()
	{
		return mObj;
	}
}
