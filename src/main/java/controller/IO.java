/*
 * Drives six Pi4J GPIO digital outputs, the red, green and buzzer lines of a tower light and of a
 * traffic light, through one lazily created shared instance. Callers get the instance from
 * getInstance and switch each output with a setter that takes state.ON or state.OFF. Every setter
 * hands its output to turnOn or turnOff, which pick the physical pin level from the Inverted flag
 * shared by all six outputs. Each output starts HIGH, which reads as ON while Inverted is false.
 */
package controller;

import com.pi4j.Pi4J;
import com.pi4j.io.gpio.digital.DigitalOutput;
import com.pi4j.io.gpio.digital.DigitalState;

public class IO {
    private static IO io;
    private final int TOR_VERDE = 23; //Torreta Luz verde
    private final int TOR_ROJO = 22; //Torreta Luz roja
    private final int TOR_BUZZER = 0; //Torreta Buzzer
    private final int SEMA_VERDE = 1; //Semaforo verde
    private final int SEMA_ROJO = 12; //Semaforo rojo
    private final int SEMA_BUZZER = 20; //Semaforo Buzzer
    
    private final DigitalOutput torreta_verde;
    private final DigitalOutput torreta_rojo;
    private final DigitalOutput torreta_buzzer;
    
    private final DigitalOutput semaforo_verde;
    private final DigitalOutput semaforo_rojo;
    private final DigitalOutput semaforo_buzzer;
    
    /**
     * Applies to all six outputs, and only on later setter calls: changing it does not rewrite
     * pins that are already set, so an output stays at its old level until its setter runs again.
     */
    private boolean Inverted = false;
    
    /**
     * Logical level, not a pin level; turnOn and turnOff map it to HIGH or LOW according to
     * Inverted.
     */
    public enum state{
        ON,
        OFF
    }
    
    /**
     * Creates its own Pi4J auto context and builds each output from its id, name and address
     * constant, all starting HIGH.
     */
    private IO(){
        final var pi4j = Pi4J.newAutoContext();
     
        torreta_verde = pi4j.create(DigitalOutput.newConfigBuilder(pi4j)
                .id("TOR_VERDE")
                .name("TOR_VERDE")
                .address(TOR_VERDE)
                .initial(DigitalState.HIGH)
                .build());
        torreta_rojo = pi4j.create(DigitalOutput.newConfigBuilder(pi4j)
                .id("TOR_ROJO")
                .name("TOR_ROJO")
                .address(TOR_ROJO)
                .initial(DigitalState.HIGH)
                .build());
        torreta_buzzer = pi4j.create(DigitalOutput.newConfigBuilder(pi4j)
                .id("TOR_BUZZER")
                .name("TOR_BUZZER")
                .address(TOR_BUZZER)
                .initial(DigitalState.HIGH)
                .build());
        
        semaforo_verde = pi4j.create(DigitalOutput.newConfigBuilder(pi4j)
                .id("SEMA_VERDE")
                .name("SEMA_VERDE")
                .address(SEMA_VERDE)
                .initial(DigitalState.HIGH)
                .build());
        semaforo_rojo = pi4j.create(DigitalOutput.newConfigBuilder(pi4j)
                .id("SEMA_ROJO")
                .name("SEMA_ROJO")
                .address(SEMA_ROJO)
                .initial(DigitalState.HIGH)
                .build());
        semaforo_buzzer = pi4j.create(DigitalOutput.newConfigBuilder(pi4j)
                .id("SEMA_BUZZER")
                .name("SEMA_BUZZER")
                .address(SEMA_BUZZER)
                .initial(DigitalState.HIGH)
                .build());
    }
    /**
     * The first call builds the outputs; every later call returns that same object, so all callers
     * share one set of pins and one Inverted flag.
     */
    public static IO getInstance(){
        if (io == null) {
            io = new IO();
        }
        return io;
    }
    /**
     * Takes effect on the next setter call only.
     */
    public void setInverted(boolean estado){
        this.Inverted = estado;
    }
    /**
     * Any value other than ON, including null, falls to the else branch and switches the output
     * off; the five setters below follow the same rule.
     */
    public void setTorretaRojo(state estado) {
        if(estado == state.ON){
            turnOn(torreta_rojo);
        }else{
            turnOff(torreta_rojo);
        }
    }
    public void setTorretaVerde(state estado) {
        if(estado == state.ON){
            turnOn(torreta_verde);
        }else{
            turnOff(torreta_verde);
        }
    }
    public void setTorretaBuzzer(state estado) {
        if(estado == state.ON){
            turnOn(torreta_buzzer);
        }else{
            turnOff(torreta_buzzer);
        }
    }
    public void setSemaforoRojo(state estado) {
        if(estado == state.ON){
            turnOn(semaforo_rojo);
        }else{
            turnOff(semaforo_rojo);
        }
    }
    public void setSemaforoVerde(state estado) {
        if(estado == state.ON){
            turnOn(semaforo_verde);
        }else{
            turnOff(semaforo_verde);
        }
    }
    public void setSemaforoBuzzer(state estado) {
        if(estado == state.ON){
            turnOn(semaforo_buzzer);
        }else{
            turnOff(semaforo_buzzer);
        }
    }
    /**
     * Not inverted, ON drives HIGH directly; inverted, ON means LOW, written only when the pin is
     * not already low.
     */
    private void turnOn(DigitalOutput out)
    {
        if (Inverted) {
            if(!out.isLow()){
                out.low();
            }
        }else{
            out.high();
        }
    }
    
    /**
     * Inverted, OFF means HIGH; otherwise it means LOW; in both cases the level is written only
     * when the pin is not already there.
     */
    private void turnOff(DigitalOutput out)
    {
        if (Inverted) {
            if(!out.isHigh()){
                out.high();
            }
        }else{
            if(!out.isLow()){
                out.low();
            }
        }
    }
}
