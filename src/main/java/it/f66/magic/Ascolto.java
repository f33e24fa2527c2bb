package it.f66.magic;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

/**
 * I listener si registrano a mano, con ogni handler avvolto in modo che il suo tempo finisca in {@link Tempi}.
 */
final class Ascolto {

    private Ascolto() {}

    /**
     * Registra ogni metodo {@code @EventHandler} di {@code listener}, come farebbe {@link
     * org.bukkit.plugin.PluginManager#registerEvents}, ma con l'handler avvolto perché sia cronometrato.
     *
     * <p>Gli eventi asincroni non si cronometrano: partono da zero invece che da {@code tempi.inizio()}.
     */
    static void registra(Plugin plugin, Tempi tempi, Listener listener) {
        // The set covers inherited public handlers and private declared ones. A method found in
        // both lists is counted once.
        for (Method metodo : metodi(listener.getClass())) {
            EventHandler annotazione = metodo.getAnnotation(EventHandler.class);
            // Bridge and synthetic copies are skipped so that one handler is not registered twice.
            if (annotazione == null || metodo.isBridge() || metodo.isSynthetic()) continue;
            if (metodo.getParameterCount() != 1) continue;
            Class<?> parametro = metodo.getParameterTypes()[0];
            if (!Event.class.isAssignableFrom(parametro)) continue;
            Class<? extends Event> evento = parametro.asSubclass(Event.class);
            String etichetta = "ev:" + listener.getClass().getSimpleName() + "." + metodo.getName();
            EventExecutor eseguito = EventExecutor.create(metodo, evento);
            // Events that are not of the parameter type are skipped, so the reflective call never
            // receives a wrong argument.
            EventExecutor misurato = (ascoltatore, ricevuto) -> {
                if (!evento.isInstance(ricevuto)) return;
                // Async events run off the main thread. For them, tempi.fine gets 0 as the start
                // time.
                long t0 = ricevuto.isAsynchronous() ? 0L : tempi.inizio();
                try {
                    eseguito.execute(ascoltatore, ricevuto);
                } finally {
                    tempi.fine(etichetta, t0);
                }
            };
            Bukkit.getPluginManager().registerEvent(evento, listener, annotazione.priority(), misurato, plugin,
                    annotazione.ignoreCancelled());
        }
    }

    /**
     * Tutti i metodi della classe: i pubblici (anche ereditati) e i dichiarati (anche privati).
     */
    static Set<Method> metodi(Class<?> classe) {
        Method[] pubblici = classe.getMethods();
        Method[] dichiarati = classe.getDeclaredMethods();
        // With a load factor of 1 and a capacity equal to both array lengths, the set never
        // rehashes while being filled.
        Set<Method> tutti = new HashSet<>(pubblici.length + dichiarati.length, 1);
        Collections.addAll(tutti, pubblici);
        Collections.addAll(tutti, dichiarati);
        return tutti;
    }
}
