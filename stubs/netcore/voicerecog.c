/*
 * Empty stand-in for the sound-wave pairing SDK's native library libvoiceRecog, which
 * MaIpcAcousticCommunicationActivity loads. The Java stand-ins under stubs/java/voice do the
 * work in Java, so this library has no functions.
 */
