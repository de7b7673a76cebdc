// STAND-IN FOR THE BROWSER THAT HOSTS THE APPLETS: NO BROWSER PLUG-IN RUNS APPLETS HERE.
// "AppletViewer PAGE" READS THE PAGE'S <applet> AND <param> TAGS AND RUNS THE APPLETS IN ONE WINDOW,
// WITH A STATUS LINE UNDER THEM. DOCUMENTS ARE NOT OPENED, ONLY PRINTED.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer extends Frame implements AppletContext {

	private static final Pattern TAG = Pattern.compile("<\\s*(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);

	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	private Vector<Applet> applets = new Vector<Applet>();

	private Hashtable<String, InputStream> streams = new Hashtable<String, InputStream>();

	java.awt.Label status = new java.awt.Label();

	private URL page, folder;

	public static void main(String[] args) throws Exception {
		open(args[0]);
	}

	public static AppletViewer open(String page) throws Exception {
		File file = new File(page);
		return new AppletViewer(file.exists() ? file.toURI().toURL() : new URL(page));
	}

	private AppletViewer(URL url) throws Exception {
		super(url.toString());
		page = url;
		folder = new URL(url, ".");
		Panel panel = new Panel(new FlowLayout(FlowLayout.LEFT));
		// EACH <applet> TAG STARTS A TABLE OF ITS ATTRIBUTES, AND ITS <param> TAGS ARE ADDED TO IT
		Hashtable<String, String> params = null;
		Matcher tag = TAG.matcher(new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next());
		while (tag.find()) {
			Hashtable<String, String> attributes = new Hashtable<String, String>();
			Matcher a = ATTRIBUTE.matcher(tag.group(2));
			while (a.find())
				attributes.put(a.group(1).toLowerCase(), a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4));
			if (tag.group(1).equalsIgnoreCase("applet")) {
				params = attributes;
				Applet applet = (Applet) Class.forName(params.get("code").replaceAll("\\.class$", "")).newInstance();
				applet.setStub(stub(params));
				Dimension size = new Dimension(Integer.parseInt(params.get("width")), Integer.parseInt(params.get("height")));
				applet.setSize(size);
				applet.setPreferredSize(size);
				applets.addElement(applet);
				panel.add(applet);
			} else if (params != null && attributes.get("name") != null) {
				params.put(attributes.get("name").toLowerCase(), "" + attributes.get("value"));
			}
		}
		add(panel, BorderLayout.CENTER);
		add(status, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				for (int i = 0; i < applets.size(); i++) {
					applets.elementAt(i).stop();
					applets.elementAt(i).destroy();
				}
				System.exit(0);
			}
		});
		pack();
		setVisible(true);
		for (int i = 0; i < applets.size(); i++)
			applets.elementAt(i).init();
		for (int i = 0; i < applets.size(); i++)
			applets.elementAt(i).start();
		validate();
	}

	private AppletStub stub(final Hashtable<String, String> params) {
		return new AppletStub() {
			// Always true here. An applet in a browser is active only from just before start until
			// just before stop.
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return page;
			}

			public URL getCodeBase() {
				return folder;
			}

			public String getParameter(String name) {
				return params.get(name.toLowerCase());
			}

			public AppletContext getAppletContext() {
				return AppletViewer.this;
			}

			public void appletResize(int width, int height) {
			}
		};
	}

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		for (int i = 0; i < applets.size(); i++) {
			if (name.equalsIgnoreCase(applets.elementAt(i).getParameter("name")))
				return applets.elementAt(i);
		}
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return applets.elements();
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument " + url + " " + target);
	}

	public void showStatus(String text) {
		status.setText(text != null ? text : "");
	}

	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}
}
