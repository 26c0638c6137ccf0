/*
 * Starts the whole station once through Principal.main and drives it with Dispositivos console
 * commands: card swipes, channel voltages and absent converters. Checks read output levels from
 * the salidas command, rows from esd.db, and fields of Principal and of the Manual singleton. All
 * tests share that one running station, so reposo resets it before each test, and tests that
 * change gain, threshold, presence or inversion put them back.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import controller.IO;
import controller.Persona;
import controller.ads1115;

import java.awt.Frame;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.Dispositivos;

/**
 * The station started as main starts it, driven through the device stand-in.
 */
public class EstacionTest {
    private static Principal p;
    private static final Manual manual = Manual.getInstance();
    /**
     * Every address and channel pair the voltaje command accepts: four converters times two pairs.
     */
    private static final String[] CANALES = {"0x48 01", "0x48 23", "0x49 01", "0x49 23", "0x4A 01", "0x4A 23", "0x4B 01", "0x4B 23"};

    @BeforeAll
    static void arrancar() throws Exception {
        Principal.main(new String[0]);
        // main returns nothing, so its frame is found among all frames; the type check skips the
        // Manual window.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof Principal) {
                p = (Principal) f;
            }
        }
    }

    //Sin voltajes ni resultado pendiente, nadie registrado
    @BeforeEach
    void reposo() throws Exception {
        for (String canal : CANALES) {
            Dispositivos.comando("voltaje " + canal + " 0");
        }
        // A result from the previous test keeps Codigo set until SetResult's three-second hold
        // ends, so this waits up to five seconds.
        esperar(() -> p.Codigo.equals(""), 5000);
        p.personasRegistradas = 0;
        // Outputs are inverted, so LOW here means the green semaphore is on.
        esperar(() -> salida("SEMA_VERDE").equals("LOW"), 3000);
    }

    private static String salida(String id) {
        try {
            for (String linea : Dispositivos.comando("salidas").split("\n")) {
                // The trailing space stops an id from matching a longer id that starts with it.
                if (linea.startsWith(id + " ")) {
                    return linea.substring(id.length() + 1);
                }
            }
        } catch (InterruptedException e) {
        }
        // An unknown id or an interrupted query gives an empty string, which matches no level, so
        // a waiting check times out.
        return "";
    }

    private static void esperar(BooleanSupplier condicion, long milisegundos) throws InterruptedException {
        long fin = System.currentTimeMillis() + milisegundos;
        while (!condicion.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < fin, "tiempo agotado");
            Thread.sleep(20);
        }
    }

    //Número de filas y la última (codigo resultado)
    private static String[] resultados() throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:sqlite:esd.db")) {
            // Creating the table when absent lets the count work on a fresh esd.db; the subquery
            // takes the row with the highest rowid.
            con.createStatement().execute("CREATE TABLE IF NOT EXISTS resultados (codigo TEXT, resultado TEXT, fecha TEXT)");
            ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*), (SELECT codigo || ' ' || resultado FROM resultados ORDER BY rowid DESC LIMIT 1) FROM resultados");
            return new String[]{rs.getString(1), rs.getString(2)};
        }
    }

    @Test
    void arranqueAbreVentanaConSalidasApagadasYSemaforoVerde() throws Exception {
        assertTrue(p.isVisible());
        for (String id : new String[]{"TOR_VERDE", "TOR_ROJO", "TOR_BUZZER", "SEMA_ROJO", "SEMA_BUZZER"}) {
            // With inverted outputs HIGH means off, so every listed output reads HIGH at rest.
            assertEquals("HIGH", salida(id), id);
        }
        p.manual.doClick();
        assertTrue(manual.isVisible());
    }

    @Test
    void tarjetaRegistraUnaPersona() throws Exception {
        Dispositivos.comando("tarjeta 257");
        esperar(() -> p.Codigo.equals("257"), 2000);
        assertEquals("257", p.tarjeta.getText());
        assertEquals(1, p.personasRegistradas);
        //El temporizador de la tarjeta reemplaza al del arranque
        esperar(() -> Thread.getAllStackTraces().keySet().stream().filter(h -> h.getClass().getName().equals("controller.Persona$TimerEntrada")).count() == 1, 1000);
        // No result follows this card, so Codigo is cleared here; otherwise reposo would wait for
        // it and time out.
        p.Codigo = "";
        //Un lector real da pulsos de 20 a 100 µs: cada línea se consulta cada 50 µs, no cada 1 ms
        long lecturas = Dispositivos.lecturas();
        Thread.sleep(500);
        long consultas = Dispositivos.lecturas() - lecturas;
        assertTrue(consultas > 2000, "consultas en 500 ms: " + consultas);
    }

    @Test
    void resultadoSeGuardaYSeMuestraEnLaTorreta() throws Exception {
        int filas = Integer.parseInt(resultados()[0]);
        Dispositivos.comando("tarjeta 258");
        esperar(() -> p.Codigo.equals("258"), 2000);
        // 1.9 V on the first pair of 0x48 is expected to give PASS, with green LOW (on) and red
        // off.
        Dispositivos.comando("voltaje 0x48 01 1.9");
        esperar(() -> salida("TOR_VERDE").equals("LOW"), 2000);
        assertEquals("HIGH", salida("TOR_ROJO"));
        assertEquals(filas + 1 + "", resultados()[0]);
        assertEquals("258 PASS", resultados()[1]);
        // SetResult holds the light for three seconds, then clears Codigo and turns green off.
        esperar(() -> p.Codigo.equals("") && salida("TOR_VERDE").equals("HIGH"), 5000);
        esperar(() -> manual.esdresult.getText().equals("PASS: 1.9V"), 1000);
        Dispositivos.comando("voltaje 0x48 01 0");

        Dispositivos.comando("tarjeta 259");
        esperar(() -> p.Codigo.equals("259"), 2000);
        Dispositivos.comando("voltaje 0x49 01 2.0");
        esperar(() -> salida("TOR_ROJO").equals("LOW") && salida("TOR_BUZZER").equals("LOW"), 2000);
        assertEquals("HIGH", salida("TOR_VERDE"));
        assertEquals("259 FAIL", resultados()[1]);
    }

    @Test
    void resultadoSinTarjetaNoSeGuarda() throws Exception {
        String[] antes = resultados();
        // After reposo no card is registered, so this reading shows FAIL in Manual but adds no row
        // and leaves red off.
        Dispositivos.comando("voltaje 0x48 23 1.8");
        esperar(() -> manual.esdresult.getText().equals("FAIL: 1.8V"), 2000);
        assertEquals(antes[0], resultados()[0]);
        assertEquals("HIGH", salida("TOR_ROJO"));
    }

    @Test
    void pulserasEnManualConUmbralPgaYTarjetaAusente() throws Exception {
        // At the default ±2.048 V gain, 3.0 V gives 3.0 / 2.048 × 32768 = 48000 counts, clipped to
        // 32767, which reads back as 2.0479 and shows as 2.05.
        Dispositivos.comando("voltaje 0x49 23 3.0");
        Dispositivos.comando("voltaje 0x4A 01 1.0");
        Dispositivos.comando("ausente 0x4B");
        try {
            esperar(() -> manual.pulseras[0].getText().equals("2.05"), 2000);
            // 1.0 V is under the 1.5 V threshold and shows as 0.0.
            assertEquals("0.0", manual.pulseras[1].getText());
            // Both channels of the absent 0x4B converter show -1.0.
            esperar(() -> manual.pulseras[3].getText().equals("-1.0") && manual.pulseras[4].getText().equals("-1.0"), 2000);
            ads1115.setPGA(ads1115.PGA.FS_4_096V);
            // At ±4.096 V the same 3.0 V gives 24000 counts, which reads back as exactly 3.0.
            esperar(() -> manual.pulseras[0].getText().equals("3.0"), 2000);
            ads1115.setPGA(ads1115.PGA.FS_2_048V);
            ads1115.getInstance(p).setUmbral(2.5);
            esperar(() -> manual.pulseras[0].getText().equals("0.0"), 2000);
        } finally {
            ads1115.setPGA(ads1115.PGA.FS_2_048V);
            ads1115.getInstance(p).setUmbral(1.5);
            Dispositivos.comando("presente 0x4B");
        }
    }

    @Test
    void semaforoAlarmaSinTarjetaYTrasTiempoDeEntrada() throws Exception {
        //Sin tarjeta, como al arrancar
        new Persona(p).Ingresar("0000000");
        assertEquals("HIGH", salida("SEMA_ROJO"));
        Dispositivos.comando("voltaje 0x49 23 1.8");
        // With no card, a 1.8 V wristband reading turns the semaphore red and buzzer on.
        esperar(() -> salida("SEMA_ROJO").equals("LOW") && salida("SEMA_BUZZER").equals("LOW"), 1500);

        p.TiempoEntrada = 3;
        Dispositivos.comando("tarjeta 260");
        p.Codigo = "";
        esperar(() -> salida("SEMA_VERDE").equals("LOW") && salida("SEMA_ROJO").equals("HIGH"), 2000);
        Dispositivos.comando("voltaje 0x4A 01 1.8");
        Thread.sleep(1000);
        // Within the three-second entry time, a 1.8 V reading still leaves red off.
        assertEquals("HIGH", salida("SEMA_ROJO"));
        esperar(() -> salida("SEMA_ROJO").equals("LOW") && salida("SEMA_BUZZER").equals("LOW"), 3000);
        p.TiempoEntrada = 10;
    }

    @Test
    void ioEnciendeEnHighNormalYEnLowInvertido() {
        IO io = IO.getInstance();
        try {
            io.setInverted(false);
            io.setTorretaVerde(IO.state.ON);
            assertEquals("HIGH", salida("TOR_VERDE"));
            io.setTorretaVerde(IO.state.OFF);
            assertEquals("LOW", salida("TOR_VERDE"));
        } finally {
            // Restores the inversion that main sets; after this, ON reads LOW.
            io.setInverted(true);
        }
        io.setTorretaVerde(IO.state.ON);
        assertEquals("LOW", salida("TOR_VERDE"));
        io.setTorretaVerde(IO.state.OFF);
        assertEquals("HIGH", salida("TOR_VERDE"));
    }
}
