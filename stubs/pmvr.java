// STAND-IN FOR THE PANORAMA VIEWER APPLET THAT FloorPlan IS THE MAP OF. A VIEWER IS A RENDERER AND
// IS NOT REBUILT: THIS ONE DRAWS NO PANORAMA, ONLY ITS DIRECTION, ITS ohot VALUE AND THE LICENCE
// NOTICE. IT REPORTS ITS 60 DEGREE VIEW SECTOR TO THE FloorPlan NAMED BY THE PARAMETER plan.
import java.applet.Applet;
import java.awt.Graphics;

public class pmvr extends acore {

	// NAME OF THE FloorPlan APPLET ON THE SAME PAGE
	private String plan;

	// COMPASS DIRECTION THE VIEW FACES
	private int deg;

	// LINKED HOVER VALUE SENT BY THE PLAN
	private String ohot;

	// TEXTS FOR drawLicenseNotice: 3 NO LICENCE, 4 EXPIRED, 5 NONE
	private String[] licenseStatus = { null, null, null, "Unlicensed viewer", "Licence expired", null };

	void initContent() {
		plan = getParameter("plan");
		try {
			deg = Integer.parseInt(getParameter("deg"));
		} catch (Exception e) {
		}
	}

	public void start() {
		super.start();
		// THE FIRST REPORT WAITS FOR THE PLAN ON ITS OWN THREAD
		new Thread(this).start();
	}

	void runDefaultTask() {
		reportSector();
	}

	private void reportSector() {
		Applet a = plan != null ? waitForApplet(plan, 30) : null;
		if (a != null)
			a.action(null, new Object[] { this, "" + (deg + 330) % 360, "" + (deg + 30) % 360, null });
	}

	void applySetting(String key, String value) {
		if (key.equals("deg")) {
			deg = (Integer.parseInt(value) % 360 + 360) % 360;
			reportSector();
		} else if (key.equals("ohot")) {
			ohot = value;
		}
	}

	public boolean isHighlighted(int angle) {
		return ((angle - deg + 30) % 360 + 360) % 360 <= 60;
	}

	void paintContent(Graphics g) {
		g.drawString(deg + "\u00B0", 4, 16);
		if (ohot != null)
			g.drawString(ohot, 4, 32);
		drawLicenseNotice(g, licenseStatus);
	}
}
