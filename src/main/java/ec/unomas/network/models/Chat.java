package ec.unomas.network.models;

/** A chat conversation. */
public class Chat {
}
