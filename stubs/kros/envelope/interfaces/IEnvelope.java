package kros.envelope.interfaces;

/**
 * Stand-in for the KROS envelope library (kros-envelope), which can't be had here:
 * what the gate hands on to its hooks.
 */
public interface IEnvelope {

    Object getDevice();

    Object getSourceMessage();
}
