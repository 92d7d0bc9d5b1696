import com.f1j.infobus.InfoBusBook;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.Map;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Does an applet host's part for two InfoBus books on the bus "example": gives each its
 * parameters, calls init and start, and shows it. The first book publishes its range A1:C5 as the
 * item "Sheet", the second takes that item into its own A1:C5: type into the first, and the second
 * follows.
 */
@SuppressWarnings("removal")
public class InfoBusHost {
    public static void main(String[] args) throws Exception {
        // Both books are built and shown on the event dispatch thread; invokeAndWait returns only
        // once both frames are up.
        SwingUtilities.invokeAndWait(() -> {
            show("Publishes A1:C5", 0, Map.of("infoBusName", "example",
                    "outputDataItemName1", "Sheet", "outputDataFormula1", "A1:C5"));
            show("Takes A1:C5", 320, Map.of("infoBusName", "example",
                    "inputDataItemName1", "Sheet", "inputDataFormula1", "A1:C5"));
        });
    }

    static void show(String title, int y, Map<String, String> parameters) {
        InfoBusBook book = new InfoBusBook();
        // The stub must be in place before init, which reads the bus and data item parameters
        // through getParameter. A name not in the map gives null.
        book.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String name) { return parameters.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        book.init();
        book.start();
        JFrame frame = new JFrame(title);
        // Closing either frame ends the program.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(book);
        // The second frame is placed at y 320, below the first, which is 300 high.
        frame.setBounds(0, y, 480, 300);
        frame.setVisible(true);
    }
}
