//====================================
//  Stand-in applet host (not part of the program): does the part of a browser's Java plug-in
//  that AbsPitch needs, for JDKs without appletviewer. Its document base is the folder it is
//  started from. Run from the project root: java -cp target/classes stubs/AppletHost.java
//====================================
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;

import javax.swing.JFrame;

public class AppletHost implements AppletStub {
    URL docBase;  //ドキュメントベース

    public static void main(String[] args) throws Exception {
        AppletHost host = new AppletHost();
        host.docBase = new File("").getAbsoluteFile().toURI().toURL();
        AbsPitch ap = new AbsPitch();
        ap.setStub(host);
        JFrame frm = new JFrame("AbsPitch (applet)");
        frm.getContentPane().add(ap);
        ap.init();
        ap.start();
        frm.setSize(810, 330);
        frm.setVisible(true);
        frm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return docBase;
    }

    public URL getCodeBase() {
        return docBase;
    }

    public String getParameter(String name) {
        return null;
    }

    /**
     * A browser plug-in gives the applet's context here; this host gives null.
     */
    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
