/*
 * Builds one lazily created window that shows an ESD result and five wristband readings as
 * read-only text fields beside their labels, in a six-row, two-column grid. Other code gets the
 * window through getInstance and writes text into each field through its setter. The window
 * appears only when setVisible is called.
 */
package view;

import java.awt.GridLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Screen with the last ESD result and the reading of each of the five wristbands.
 */
public class Manual extends JFrame {
    private static Manual manual;
    final JTextField esdresult = new JTextField();
    final JTextField[] pulseras = new JTextField[5];

    private Manual() {
        super("Manual");
        setLayout(new GridLayout(6, 2));
        add(new JLabel("Resultado ESD:"));
        add(esdresult);
        for (int i = 0; i < pulseras.length; i++) {
            pulseras[i] = new JTextField();
            pulseras[i].setEditable(false);
            add(new JLabel("Pulsera " + (i + 1) + ":"));
            add(pulseras[i]);
        }
        esdresult.setEditable(false);
        setSize(300, 250);
    }
    /**
     * Synchronized on the class, so two threads making the first call at once still share one
     * window.
     */
    public static synchronized Manual getInstance() {
        if (manual == null) {
            manual = new Manual();
        }
        return manual;
    }
    public void setEsdresult(String texto) {
        esdresult.setText(texto);
    }
    public void setPulsera1(String texto) {
        pulseras[0].setText(texto);
    }
    public void setPulsera2(String texto) {
        pulseras[1].setText(texto);
    }
    public void setPulsera3(String texto) {
        pulseras[2].setText(texto);
    }
    public void setPulsera4(String texto) {
        pulseras[3].setText(texto);
    }
    public void setPulsera5(String texto) {
        pulseras[4].setText(texto);
    }
}
