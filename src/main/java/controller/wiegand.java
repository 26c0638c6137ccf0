package controller;

import com.pi4j.Pi4J;
import com.pi4j.io.gpio.digital.DigitalInput;
import com.pi4j.io.gpio.digital.PullResistance;
import com.pi4j.util.Console;

import java.sql.SQLException;
import java.util.concurrent.locks.LockSupport;

import view.Principal;

/**
 * Reads 26-bit Wiegand frames from the D0 and D1 lines and passes the card number to Principal.
 */
public class wiegand {
    private Principal p;
    private char[] codigo = new char[26];
    private int bits = 0;
    private long t=0;
    // GPIO pin connected to the Wiegand D0 line
    public static final int DIGITAL_INPUT_PIN_D0 = 27;
    // GPIO pin connected to the Wiegand D1 line
    public static final int DIGITAL_INPUT_PIN_D1 = 21;
    
    /**
     * The reader thread starts as soon as the object is built.
     */
    public wiegand(Principal p) {
        this.p = p;
        new read().start();
    }

    private void Print() throws ClassNotFoundException, SQLException{
        String tarjeta = new String(codigo, 0, codigo.length);
        // Bits 1 to 24 form the number; the first and last bits are dropped. Example:
        // "000000000000000100000001" gives 257.
        System.out.println(tarjeta + " --> " +Long.parseLong(tarjeta.substring(1, 25),2));
        p.SetCodigo(Long.parseLong(tarjeta.substring(1, 25),2)+"");
        bits = 0;
    }
    private class read extends Thread{
        @Override
        public void run() {
            new Console();

            // Initialize Pi4J using the auto context
            var pi4j = Pi4J.newAutoContext();

            // Digital input pins for the D0 and D1 lines, with pull-down
            var d0 = pi4j.create(DigitalInput.newConfigBuilder(pi4j)
                    .id("d0")
                    .name("D0")
                    .address(DIGITAL_INPUT_PIN_D0)
                    .pull(PullResistance.PULL_DOWN));
            var d1 = pi4j.create(DigitalInput.newConfigBuilder(pi4j)
                    .id("d1")
                    .name("D1")
                    .address(DIGITAL_INPUT_PIN_D1)
                    .pull(PullResistance.PULL_DOWN));

            // Continuously poll d0 and d1; a low pulse on a line marks a received bit.
            while (true) {
                // check low pin state of d0 pin
                checkPin(d0, '0');
                // check low pin state of d1 pin
                checkPin(d1, '1');
                // allow 0.05 milli second time to rest before executing the next loop
                // Parks 50 microseconds between polls; Thread.sleep(0, 50000) would round up to 1 ms.
                LockSupport.parkNanos(50000);
                // An interrupt ends the polling thread.
                if (Thread.interrupted()) {
                    break;
                }
            }
        } 
    }
    
    private void checkPin(DigitalInput pin, char bit) {
        if(pin.isLow()){
            // More than 100 ms since the previous pulse discards any partial frame.
            if(System.currentTimeMillis() - t > 100){
                bits = 0;
            }
            // Print resets bits to 0 at 26, keeping the index within 0..25.
            codigo[bits++]=bit;
            if(bits==26)
                try {
                    Print();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Busy-waits until the line returns high, so each pulse is counted once; t marks the
            // pulse end.
            while(pin.isLow()){
                
            }
            t=System.currentTimeMillis();
        }
    }
}
