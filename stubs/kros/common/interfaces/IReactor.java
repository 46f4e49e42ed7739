package kros.common.interfaces;

/**
 * Stand-in for the KROS common library (kros-common), which can't be had here:
 * a hook that the gate hands each envelope to.
 */
public interface IReactor {

    Object handle(Object param);
}
