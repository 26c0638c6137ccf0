package view;

import controller.IO;
import controller.Persona;
import controller.ads1115;
import controller.wiegand;

import java.awt.GridLayout;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Main window of the station: shows the swiped card and the ESD result, saves each result in
 * esd.db and holds it on the tower light.
 */
public class Principal extends JFrame {
    public String Codigo = "";
    public int personasRegistradas = 0;
    public int TiempoEntrada = 10; //Segundos para conectar la pulsera tras registrarse
    private final int TIEMPO_RESULTADO = 3000; //Milisegundos que se muestra el resultado
    private final IO io = IO.getInstance();
    final JLabel tarjeta = new JLabel("");
    final JLabel resultado = new JLabel("");
    final JButton manual = new JButton("Manual");

    public Principal() {
        super("Estación ESD");
        setLayout(new GridLayout(3, 2));
        add(new JLabel("Tarjeta:"));
        add(tarjeta);
        add(new JLabel("Resultado:"));
        add(resultado);
        add(manual);
        manual.addActionListener(e -> Manual.getInstance().setVisible(true));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(400, 200);
    }
    //Registra la tarjeta leída y una persona más dentro del área
    public void SetCodigo(String codigo) throws ClassNotFoundException, SQLException {
        Codigo = codigo;
        tarjeta.setText(codigo);
        personasRegistradas++;
        new Persona(this).Ingresar(codigo);
    }
    //Guarda el código, el resultado y la hora en esd.db
    public void SaveResults(String resultado) throws ClassNotFoundException, SQLException {
        Class.forName("org.sqlite.JDBC");
        try (Connection con = DriverManager.getConnection("jdbc:sqlite:esd.db")) {
            con.createStatement().execute("CREATE TABLE IF NOT EXISTS resultados (codigo TEXT, resultado TEXT, fecha TEXT)");
            PreparedStatement ps = con.prepareStatement("INSERT INTO resultados (codigo, resultado, fecha) VALUES (?, ?, ?)");
            ps.setString(1, Codigo);
            ps.setString(2, resultado);
            ps.setString(3, LocalDateTime.now().toString());
            ps.executeUpdate();
        }
    }
    //Muestra el resultado en la ventana y la torreta, y espera una nueva tarjeta
    public void SetResult(String resultado) throws InterruptedException {
        this.resultado.setText(resultado);
        if (resultado.equals("PASS")) {
            io.setTorretaVerde(IO.state.ON);
        }else{
            io.setTorretaRojo(IO.state.ON);
            io.setTorretaBuzzer(IO.state.ON);
        }
        Thread.sleep(TIEMPO_RESULTADO);
        io.setTorretaVerde(IO.state.OFF);
        io.setTorretaRojo(IO.state.OFF);
        io.setTorretaBuzzer(IO.state.OFF);
        this.resultado.setText("");
        tarjeta.setText("");
        Codigo = "";
    }

    public static void main(String[] args) throws ClassNotFoundException, SQLException {
        Principal p = new Principal();
        p.setVisible(true);
        //La tarjeta de relevadores se activa en LOW
        IO.getInstance().setInverted(true);
        new wiegand(p);
        //Sin tarjeta: vigila las pulseras desde el arranque
        new Persona(p).Ingresar("0000000");
        ads1115.getInstance(p).start();
    }
}
