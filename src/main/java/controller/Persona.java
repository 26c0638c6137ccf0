/*
 * Starts an entry timer whenever a card number is passed to Ingresar. Once a second, the timer
 * compares the count of connected wristbands reported by the ads1115 reader with
 * p.personasRegistradas and drives the traffic light through the shared IO outputs. Equal counts
 * show green and restart the countdown. Red plus buzzer shows once the entry time runs out, or at
 * once in a special zero-card case, but only while the counts still differ. The timer is static,
 * so a call from any Persona instance replaces the running one.
 */
package controller;

import java.sql.SQLException;

import view.Principal;

public class Persona {
    protected String NoTarjeta;
    protected IO io = IO.getInstance();
    protected ads1115 ads;
    protected Principal p;
    //Un solo temporizador para la estación: cada tarjeta reemplaza el anterior
    private static TimerEntrada entrada;
    private TimerSalida salida;
    
    public Persona(Principal p) throws ClassNotFoundException, SQLException {
        // The reader is a shared single instance, and this call also points it at this Principal,
        // so the Persona built most recently decides which Principal it reports to.
        this.ads = ads1115.getInstance(p);
        this.p = p;
    }
    /**
     * The timer reads NoTarjeta from the Persona that started it, so a card stored here reaches
     * only the timer created in this call.
     */
    public void Ingresar(String tarjeta){
        NoTarjeta = tarjeta;
        // Ticks every 1000 ms, so p.TiempoEntrada is a count of seconds. Each call stops the
        // previous timer thread before starting its own.
        if (entrada != null) {
            entrada.interrupt();
        }
        // p.TiempoEntrada is read once here; changing it later does not affect a timer that is
        // already running.
        entrada = new TimerEntrada(1000, p.TiempoEntrada);
        entrada.start();
    }
    public void Salir(){
        
        
    }
    public String getTarjeta(){
        return NoTarjeta;
    }
    
    private class TimerEntrada extends Thread{
        private int interval = 0;
        private int seconds = 0;
        private int transcurrido = 0;

        /**
         * Clears all three traffic-light outputs before one is set, so green never stays lit
         * beside red or the buzzer.
         */
        protected void resetSemaforo(){
            io.setSemaforoVerde(IO.state.OFF);
            io.setSemaforoRojo(IO.state.OFF);
            io.setSemaforoBuzzer(IO.state.OFF);
        }
        public TimerEntrada(int interval_millis, int seconds)
        {
            interval = interval_millis;
            this.seconds = seconds;
        }
        @Override
        public void run(){    
            while (true) {
                try {
                    // An interrupt means a newer timer took over; this one ends.
                    Thread.sleep(interval);
                } catch (InterruptedException ex) {
                    return;
                }
                //Las pulseras conectadas coinciden con las personas registradas
                if(ads.getPulserasConectadas() == p.personasRegistradas){
                    transcurrido = 0;
                    resetSemaforo();
                    io.setSemaforoVerde(IO.state.ON);
                //Tiempo de entrada no alcanzado
                }else if(transcurrido < seconds){
                    transcurrido++;
                }
                // && binds tighter than ||, so this reads (time up OR (card "0000000" AND at least
                // one wristband AND nobody registered)) AND counts differ. With seconds = 0 and
                // differing counts, red and the buzzer come on at the first tick and are set again
                // on each tick until the counts match.
                if ((transcurrido >= seconds || "0000000".equals(NoTarjeta) && ads.getPulserasConectadas() > 0 && p.personasRegistradas == 0) && ads.getPulserasConectadas() != p.personasRegistradas) {
                    resetSemaforo();
                    io.setSemaforoRojo(IO.state.ON);
                    io.setSemaforoBuzzer(IO.state.ON);
                }
            }
        }
    }
    /**
     * Counts seconds ticks and then ends; an interrupt is only logged and still counts as a tick.
     */
    private class TimerSalida extends Thread{
        private int interval = 0;
        private int seconds = 0;
        private int transcurrido = 0;
        public TimerSalida(int interval_millis, int seconds)
        {
            interval = interval_millis;
            this.seconds = seconds;
        }
        @Override
        public void run(){
            while (transcurrido < seconds) {
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException ex) {
                    System.getLogger(Persona.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
                }
                transcurrido++;
                if(transcurrido >= seconds){
                    
                }
            }
        }
        
    }
}
