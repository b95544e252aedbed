/*
 * Document kinds for MRZ capture; PASSPORT makes the capture screen landscape.
 */
package th.co.torlario.thaiidpass.ui.login.passportreader.model;

public enum DocType {
    PASSPORT,
    ID_CARD,
    OTHER
}
