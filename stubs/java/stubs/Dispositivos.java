/*
 * STAND-IN de los dispositivos de la estación, solo para el perfil stubs (no hay Raspberry Pi):
 * un plugin de Pi4J que hace de lector Wiegand (entradas digitales D0/D1) y de las cuatro
 * tarjetas ADS1115 del bus I2C (proveedor "linuxfs-i2c"). Las salidas las tiene pi4j-plugin-mock.
 * Una consola en la entrada estándar mueve los dispositivos mientras corre el programa.
 */
package stubs;

import com.pi4j.context.Context;
import com.pi4j.extension.Plugin;
import com.pi4j.extension.PluginService;
import com.pi4j.io.exception.IOException;
import com.pi4j.io.gpio.digital.DigitalInput;
import com.pi4j.io.gpio.digital.DigitalInputBase;
import com.pi4j.io.gpio.digital.DigitalInputConfig;
import com.pi4j.io.gpio.digital.DigitalInputProviderBase;
import com.pi4j.io.gpio.digital.DigitalOutput;
import com.pi4j.io.gpio.digital.DigitalState;
import com.pi4j.io.i2c.I2C;
import com.pi4j.io.i2c.I2CConfig;
import com.pi4j.io.i2c.I2CProviderBase;
import com.pi4j.plugin.mock.provider.i2c.MockI2C;

import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import controller.wiegand;

public class Dispositivos implements Plugin {
    //Contextos de Pi4J del programa, para listar sus salidas
    private static final List<Context> contextos = new CopyOnWriteArrayList<>();
    //Línea del lector en LOW (-1: ambas en reposo HIGH); volatile porque wiegand espera en un ciclo
    private static volatile int lineaBaja = -1;
    //Voltaje en cada par de canales: dirección -> {01, 23}
    private static final Map<Integer, double[]> voltajes = new ConcurrentHashMap<>();
    private static final Set<Integer> ausentes = ConcurrentHashMap.newKeySet();
    //Lecturas de las líneas del lector desde el arranque
    private static final AtomicLong lecturas = new AtomicLong();
    private static Thread consola;

    @Override
    public void initialize(PluginService servicio) {
        contextos.add(servicio.context());
        servicio.register(new Lector(), new Bus());
        synchronized (Dispositivos.class) {
            if (consola == null) {
                consola = new Thread(() -> {
                    Scanner entrada = new Scanner(System.in);
                    while (entrada.hasNextLine()) {
                        try {
                            System.out.println(comando(entrada.nextLine()));
                        } catch (Exception e) {
                            System.out.println("Error: " + e);
                        }
                    }
                });
                consola.setDaemon(true);
                consola.start();
            }
        }
    }

    //tarjeta <número> | voltaje <dirección> <01|23> <voltios> | ausente/presente <dirección> | salidas
    public static String comando(String linea) throws InterruptedException {
        String[] p = linea.trim().split("\\s+");
        switch (p[0]) {
            case "tarjeta":
                tarjeta(Long.parseLong(p[1]));
                return "Tarjeta " + p[1];
            case "voltaje":
                voltajes.computeIfAbsent(Integer.decode(p[1]), d -> new double[2])[p[2].equals("23") ? 1 : 0] = Double.parseDouble(p[3]);
                return "Voltaje " + p[1] + " " + p[2] + " = " + p[3] + "V";
            case "ausente":
                ausentes.add(Integer.decode(p[1]));
                return "Ausente " + p[1];
            case "presente":
                ausentes.remove(Integer.decode(p[1]));
                return "Presente " + p[1];
            case "salidas":
                StringBuilder s = new StringBuilder();
                for (Context c : contextos) {
                    for (DigitalOutput out : c.registry().allByType(DigitalOutput.class).values()) {
                        s.append(out.id()).append(' ').append(out.state()).append('\n');
                    }
                }
                return s.toString().trim();
            default:
                return "Comandos: tarjeta <número>, voltaje <0x48|0x49|0x4A|0x4B> <01|23> <voltios>, ausente <dirección>, presente <dirección>, salidas";
        }
    }

    public static long lecturas() {
        return lecturas.get();
    }

    //Trama Wiegand de 26 bits: paridad par, 24 bits del número, paridad impar; cada bit un pulso LOW
    private static void tarjeta(long numero) throws InterruptedException {
        long datos = numero & 0xFFFFFF;
        long par = Long.bitCount(datos >> 12) & 1;
        long impar = ~Long.bitCount(datos & 0xFFF) & 1;
        long trama = par << 25 | datos << 1 | impar;
        for (int i = 25; i >= 0; i--) {
            lineaBaja = (trama >> i & 1) == 1 ? wiegand.DIGITAL_INPUT_PIN_D1 : wiegand.DIGITAL_INPUT_PIN_D0;
            Thread.sleep(10);
            lineaBaja = -1;
            Thread.sleep(10);
        }
    }

    //Entradas del lector: en reposo HIGH, LOW mientras dura el pulso de su línea
    static class Lector extends DigitalInputProviderBase {
        Lector() {
            super("stub-lector-wiegand", "Stand-in lector Wiegand");
        }

        @Override
        public int getPriority() {
            return 2000;
        }

        @Override
        public DigitalInput create(DigitalInputConfig config) {
            DigitalInput linea = new DigitalInputBase(this, config) {
                @Override
                public DigitalState state() {
                    lecturas.incrementAndGet();
                    return lineaBaja == config.address() ? DigitalState.LOW : DigitalState.HIGH;
                }
            };
            context.registry().add(linea);
            return linea;
        }
    }

    //Bus I2C con una ADS1115 por dirección
    static class Bus extends I2CProviderBase {
        Bus() {
            super("linuxfs-i2c", "Stand-in ADS1115");
        }

        @Override
        public int getPriority() {
            return 2000;
        }

        @Override
        public I2C create(I2CConfig config) {
            return new Ads1115(this, config);
        }
    }

    static class Ads1115 extends MockI2C {
        private int configuracion = 0x8583;

        Ads1115(Bus bus, I2CConfig config) {
            super(bus, config);
        }

        private void presente() {
            if (ausentes.contains(device())) {
                throw new IOException("Sin dispositivo en 0x" + Integer.toHexString(device()));
            }
        }

        @Override
        public int writeRegister(int registro, byte[] datos, int offset, int largo) {
            presente();
            if (registro == 0x01) {
                configuracion = (datos[offset] & 0xFF) << 8 | datos[offset + 1] & 0xFF;
            }
            return largo;
        }

        @Override
        public int readRegister(int registro, byte[] datos, int offset, int largo) {
            presente();
            //MUX 000: A0-A1, 011: A2-A3; PGA 000: ±6.144 V, 001: ±4.096 V, ... 101 y más: ±0.256 V
            int par = (configuracion >> 12 & 7) == 3 ? 1 : 0;
            int pga = Math.min(configuracion >> 9 & 7, 5);
            double escala = pga == 0 ? 6.144 : 4.096 / (1 << (pga - 1));
            double voltios = voltajes.getOrDefault(device(), new double[2])[par];
            long valor = Math.max(-32768, Math.min(32767, Math.round(voltios / escala * 32768)));
            datos[offset] = (byte) (valor >> 8);
            datos[offset + 1] = (byte) valor;
            return largo;
        }
    }
}
