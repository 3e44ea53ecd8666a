package app;

public final class Config {
    // The partner library this build is made for; the backend reads it from the CLIENTID header.
    public static final int CLIENTID = 1;
}
