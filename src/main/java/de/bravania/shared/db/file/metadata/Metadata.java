package de.bravania.shared.db.file.metadata;

/**
 * Zusatzdaten einer Datenbankdatei. Noch ohne Inhalt: kein Aufrufer setzt oder liest sie.
 */
public class Metadata {
}
