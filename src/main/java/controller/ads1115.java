package controller;

import com.pi4j.Pi4J;
import com.pi4j.io.i2c.I2C;
import com.pi4j.io.i2c.I2CProvider;

import java.sql.SQLException;

import view.Manual;
import view.Principal;

/**
 * Polling thread over four ADS1115 boards on I2C bus 1. Channel 01 of 0x48 is PASS, channel 23 of
 * 0x48 and channel 01 of 0x49 are FAIL, and the other five channels are wristbands. getInstance
 * does not start it.
 */
public class ads1115 extends Thread {
    
    private static ads1115 ads;
    //Principal del proyecto
    private Principal p;
    private final Manual manual =  Manual.getInstance();
    // Direcciones I2C disponibles
    private static final int ADS1115_ADDR_1 = 0x48;
    private static final int ADS1115_ADDR_2 = 0x49;
    private static final int ADS1115_ADDR_3 = 0x4A;
    private static final int ADS1115_ADDR_4 = 0x4B;

    // Registros internos del ADS1115
    private static final int REG_CONVERSION = 0x00;
    private static final int REG_CONFIG = 0x01;

    // Combinaciones para lectura diferencial entre dos canales específicos
    private static final int MUX_DIFF_01 = 0x0000; // Lectura diferencial entre A0 (positivo) y A1 (negativo)
    private static final int MUX_DIFF_23 = 0x3000; // Lectura diferencial entre A2 (positivo) y A3 (negativo)
    
    // Configuración de registro: conversión única, modo single-shot, tasa de muestreo de 128 SPS
    private static final int OS_SINGLE_CONV = 0x8000;// Conversión única (bit [15] = 1)
    private static final int MODE_SINGLE = 0x0100;// Modo de conversión single-shot (bit [8] = 1) -> no continuo
    private static final int DR_128SPS = 0x0080;// 128 Samples Per Second
    private static final int COMP_DISABLE = 0x0003;// Desactivar comparador
    //Dispositivos I2C de cada ADS1115
    private static I2C i2c_0x48;
    private static I2C i2c_0x49;
    private static I2C i2c_0x4A;
    private static I2C i2c_0x4B;
    //Voltajes leídos por canal
    private double v01_0x48;
    private double v23_0x48;// ESD HIGH
    private double v01_0x49;// ESD LOW
    private double v23_0x49;
    private double v01_0x4A;
    private double v23_0x4A;
    private double v01_0x4B;
    private double v23_0x4B;
    private int muestra = 0;
    private double resultado = 0;
    private double[] pulsera_1 = new double[10];
    private double[] pulsera_2 = new double[10];
    private double[] pulsera_3 = new double[10];
    private double[] pulsera_4 = new double[10];
    private double[] pulsera_5 = new double[10];
    //Programable Gain Array
    public enum PGA {
        FS_6_144V(0x0000, 6.144),
        FS_4_096V(0x0200, 4.096),
        FS_2_048V(0x0400, 2.048),
        FS_1_024V(0x0600, 1.024),
        FS_0_512V(0x0800, 0.512),
        FS_0_256V(0x0A00, 0.256);

        public final int bits;
        public final double range;

        PGA(int bits, double range) {
            this.bits = bits;
            this.range = range;
        }
    }

    // PGA actual
    private static PGA currentPGA = PGA.FS_2_048V;

    // Checador de pulseras
    private double umbral = 1.5; //ESD Resistance
    private int pulseras;
    private int activas;
    
    private ads1115() throws ClassNotFoundException, SQLException{
        var pi4j = Pi4J.newAutoContext();
        
        //Instanciar un proveedor I2C
        I2CProvider i2cProvider = pi4j.provider("linuxfs-i2c");
        
        //Instancia a la configuración
        var config_0x48 = I2C.newConfigBuilder(pi4j)
            .id("ADS1115_1")
            .bus(1)
            .device(ADS1115_ADDR_1)
            .build();
        var config_0x49 = I2C.newConfigBuilder(pi4j)
            .id("ADS1115_2")
            .bus(1)
            .device(ADS1115_ADDR_2)
            .build();
        var config_0x4A = I2C.newConfigBuilder(pi4j)
            .id("ADS1115_3")
            .bus(1)
            .device(ADS1115_ADDR_3)
            .build();
        var config_0x4B = I2C.newConfigBuilder(pi4j)
            .id("ADS1115_4")
            .bus(1)
            .device(ADS1115_ADDR_4)
            .build();
        //Crear objetivo de la configuración
        i2c_0x48 = i2cProvider.create(config_0x48);
        i2c_0x49 = i2cProvider.create(config_0x49);
        i2c_0x4A = i2cProvider.create(config_0x4A);
        i2c_0x4B = i2cProvider.create(config_0x4B);
        setPGA(PGA.FS_2_048V);
    }
    /**
     * Always returns the same instance, but replaces p with the latest caller's Principal.
     */
    public static ads1115 getInstance(Principal p) throws ClassNotFoundException, SQLException{
        if (ads == null) {
            ads = new ads1115();
        }
        ads.p = p;
        return ads;
    }
    //Leer valores ADC
    private void readADC(){
        //Leer canales del ADS1115 en 0x48
        try {
            // Each board has its own try, so one failing board sets only its two channels to -1.
            // Successful readings are never negative.
            v01_0x48 = readDifferentialVolts(i2c_0x48, MUX_DIFF_01, currentPGA);
            v23_0x48 = readDifferentialVolts(i2c_0x48, MUX_DIFF_23, currentPGA);
        } catch(Exception e) {
            v01_0x48 = -1;
            v23_0x48 = -1;
        }
        
        //Leer canales del ADS1115 en 0x49
        try {
            v01_0x49 = readDifferentialVolts(i2c_0x49, MUX_DIFF_01, currentPGA);
            v23_0x49 = readDifferentialVolts(i2c_0x49, MUX_DIFF_23, currentPGA);
        } catch(Exception e) {
            v01_0x49 = -1;
            v23_0x49 = -1;
        }
        //Leer canales del ADS1115 en 0x4A
        try {
            v01_0x4A = readDifferentialVolts(i2c_0x4A, MUX_DIFF_01, currentPGA);
            v23_0x4A = readDifferentialVolts(i2c_0x4A, MUX_DIFF_23, currentPGA);
        } catch(Exception e) {
            v01_0x4A = -1;
            v23_0x4A = -1;
        }
        //Leer canales del ADS1115 en 0x4B
        try {
            v01_0x4B = readDifferentialVolts(i2c_0x4B, MUX_DIFF_01, currentPGA);
            v23_0x4B = readDifferentialVolts(i2c_0x4B, MUX_DIFF_23, currentPGA);
        } catch(Exception e) {
            v01_0x4B = -1;
            v23_0x4B = -1;
        }
        // muestra steps 0,1,...,9 and then back to 0, a period of ten.
        if (muestra < 9) {
            muestra++;
        }else{
            muestra = 0;
        }
    }
    /**
     * Mean rounded to two decimals. Example: {1.0, 2.0, 2.5} gives 5.5/3 = 1.8333, which becomes
     * 1.83. An empty array returns 0.
     */
    private double getPromedio(double muestras[]){
        double resultado = 0;
        double suma = 0;
        for(int i = 0; i< muestras.length; i++){
            System.out.println("Muestra["+i+"]"+muestras[i]);
            suma += muestras[i];
            System.out.println("Suma: "+suma);
            if (i == muestras.length-1) {
                resultado = Math.round((suma/muestras.length*100.00))/100.00;
                System.out.println("Promedio: "+resultado);
            }
        }
        return resultado;
    }
    //Registra el código y resultado de la evaluación
    private void saveEsdResult(double ChannelValue, String Result) throws ClassNotFoundException {
        //Registrar el resultado si el canal supera el umbral y hay un código capturado
        if((ChannelValue > umbral) & !p.Codigo.equals("")){
            try {
                p.SaveResults(Result);
                p.SetResult(Result);
            } catch (SQLException ex) {
                System.getLogger(ads1115.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
            } catch (InterruptedException ex) {
                System.getLogger(ads1115.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
            }
        }
        //Colocar en el campo de esd el resultado y el voltaje del canal
        if(ChannelValue > umbral){
            manual.setEsdresult(Result+": "+ChannelValue+"V");
        }
    }
    //Devuelve número de pulseras conectadas
    public int getPulserasConectadas(){
        return activas;
    }
    @Override
    public void run(){        
        while(true){
            //Lee valor del ADC
            readADC();
            //Evalúa el resultado ESD de cada canal
            try {
                // If several channels exceed the threshold in one pass, each saves its result, and
                // the display ends showing the last one.
                saveEsdResult(v01_0x48, "PASS");
                saveEsdResult(v23_0x48, "FAIL");
                saveEsdResult(v01_0x49, "FAIL");
            } catch (ClassNotFoundException ex) {
                System.getLogger(ads1115.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
            }
            //Mostrar los valores de las pulseras
            manual.setPulsera1(String.valueOf(v23_0x49 > umbral ? v23_0x49 : v23_0x49 == -1? v23_0x49 : 0));
            manual.setPulsera2(String.valueOf(v01_0x4A > umbral ? v01_0x4A : v01_0x4A == -1? v01_0x4A : 0));
            manual.setPulsera3(String.valueOf(v23_0x4A > umbral ? v23_0x4A : v23_0x4A == -1? v23_0x4A : 0));
            manual.setPulsera4(String.valueOf(v01_0x4B > umbral ? v01_0x4B : v01_0x4B == -1? v01_0x4B : 0));
            manual.setPulsera5(String.valueOf(v23_0x4B > umbral ? v23_0x4B : v23_0x4B == -1? v23_0x4B : 0));

            System.out.println("ESD OK: "+v01_0x48);
            System.out.println("ESD HI: "+v23_0x48);
            System.out.println("ESD LOW: "+v01_0x49);

            //Evaluamos uno por una las pulseras, con base a las que se encuentran activadas
            pulseras |= (((v23_0x49 > umbral ? 1:0) << 0));
            pulseras |= (((v01_0x4A > umbral ? 1:0) << 1));
            pulseras |= (((v23_0x4A > umbral ? 1:0) << 2));
            pulseras |= (((v01_0x4B > umbral ? 1:0) << 3));
            pulseras |= (((v23_0x4B > umbral ? 1:0) << 4));
            activas = Integer.bitCount(pulseras);

            // Must be cleared because the |= steps accumulate across passes.
            pulseras = 0;
        }
    }
    
    public void setUmbral(double value){
        this.umbral = value;
    }

    // Permite cambiar el rango de la PGA aplicado a las lecturas del ADC
    public static void setPGA(PGA pga) {
        currentPGA = pga;
        System.out.printf("PGA configurado a " + pga.range);
    }

    /**
     * Lee un canal diferencial en modo single-shot con la PGA indicada
     * @param i2c
     * @param muxBits
     * @param pga
     * @return
     * @throws Exception
     */
    private static double readDifferentialVolts(I2C i2c, int muxBits, PGA pga) throws Exception {
        // Example with MUX_DIFF_23 and FS_2_048V: 0x8000|0x3000|0x0400|0x0100|0x0080|0x0003 =
        // 0xB583.
        int configWord = OS_SINGLE_CONV
            | muxBits
            | pga.bits
            | MODE_SINGLE
            | DR_128SPS
            | COMP_DISABLE;

        // ADS1115 registers are 16-bit big-endian, so the high byte is sent first.
        byte msb = (byte) ((configWord >> 8) & 0xFF);
        byte lsb = (byte) (configWord & 0xFF);

        i2c.writeRegister(REG_CONFIG, new byte[]{msb, lsb});

        // Esperar la conversión (~10 ms @128 SPS)
        Thread.sleep(10);

        byte[] data = new byte[2];
        i2c.readRegister(REG_CONVERSION, data, 0, 2);

        // Converts two's complement. Example: 0xFFFF becomes 65535, then -1.
        int raw = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        if (raw > 32767) raw -= 65536;

        // Example at 2.048 V: raw 16000 gives 16000*2.048/32768 = 1.0 V. Negatives are clamped to
        // 0, then the value is rounded to two decimals.
        double volts = raw * pga.range / 32768.0;
                if (volts < 0) {
                    volts = 0.0;
                }
                volts = (Math.round(volts * 100.0) / 100.0);
        return volts;
    }
}
