/* Empty stand-in library: libAecm, libp2p and libPPPP_API, which NetCore.java loads before libNetCore, and
 * libvoiceRecog, which MaIpcAcousticCommunicationActivity loads, are built from this file. */
