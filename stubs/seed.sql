-- Beispieldaten des DMS-Server-Stand-ins (standin.DMSServerStandIn lädt sie, wenn die Tabellen
-- fehlen): zwei Firmen, Benutzer mit jedem Recht (user, admin, superadmin) und ein interner
-- Administrator. Kennwort aller Benutzer: geheim (gespeichert als SHA-256, hexadezimal).

INSERT INTO firma (company_code, name) VALUES
    (1, 'Autohaus Nordstadt GmbH'),
    (2, 'Autohaus Südring KG');

INSERT INTO mitarbeiter (company_code, full_name, kuerzel, passwort, rechte, internal_admin) VALUES
    (1, 'Max Mustermann',   'MM', encode(sha256(convert_to('geheim', 'UTF8')), 'hex'), 'user',       false),
    (1, 'Anna Admin',       'AA', encode(sha256(convert_to('geheim', 'UTF8')), 'hex'), 'admin',      false),
    (1, 'Susanne Super',    'SS', encode(sha256(convert_to('geheim', 'UTF8')), 'hex'), 'superadmin', false),
    (2, 'Erika Beispiel',   'EB', encode(sha256(convert_to('geheim', 'UTF8')), 'hex'), 'user',       false),
    (2, 'Bernd Verwalter',  'BV', encode(sha256(convert_to('geheim', 'UTF8')), 'hex'), 'admin',      false),
    (1, 'Interner Admin',   'IA', encode(sha256(convert_to('geheim', 'UTF8')), 'hex'), 'superadmin', true);

INSERT INTO server_property (plugin, property_key, property_value) VALUES
    ('dms', 'nachtroutine.state', 'OK');

-- Die XRechnung der Rechnung VK-2026-0102 in der Dateiablage der Firma 1.
INSERT INTO dms_file (company_code, name, media_type, size, db_size, create_time, content)
SELECT 1, 'VK-2026-0102.xml', 'application/xml', octet_length(xml), octet_length(xml), TIMESTAMPTZ '2026-11-20 14:01:00+01', xml
FROM (SELECT convert_to('<?xml version="1.0" encoding="UTF-8"?>
<Invoice xmlns="urn:oasis:names:specification:ubl:schema:xsd:Invoice-2"
         xmlns:cbc="urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2">
  <cbc:ID>VK-2026-0102</cbc:ID>
  <cbc:IssueDate>2026-11-20</cbc:IssueDate>
  <cbc:DocumentCurrencyCode>EUR</cbc:DocumentCurrencyCode>
</Invoice>
', 'UTF8') AS xml) AS rechnung;

-- Die Mail mit der Rechnung VK-2026-0101 und ihr Protokoll.
INSERT INTO mail_spool (company_code, sender, recipient, subject, status, attempts, created_at, sent_at) VALUES
    (1, 'rechnung@autohaus-nordstadt.example', 'j.kroeger@example.org', 'Ihre Rechnung VK-2026-0101', 'SENT', 1,
     TIMESTAMPTZ '2026-11-03 10:15:30+01', TIMESTAMPTZ '2026-11-03 10:16:00+01');

INSERT INTO mail_spool_log (mail_spool_id, log_type, log, logged_at)
SELECT id, 'INFO', 'Mail eingereiht', created_at FROM mail_spool WHERE subject = 'Ihre Rechnung VK-2026-0101'
UNION ALL
SELECT id, 'INFO', 'Mail an den Mailserver übergeben', sent_at FROM mail_spool WHERE subject = 'Ihre Rechnung VK-2026-0101';

-- Zwei Fahrzeugverkäufe (NGW) und eine Werkstattrechnung der Firma 1 für Rechnungsversand und
-- den I105-Export; Empfänger ist jeweils der Kunde (K).
INSERT INTO invoice_dispatch_log (company_code, invoice_id, invoice_type, invoice_number, invoice_date, document_data,
        invoice_format, file_id, receiver_type, status, delivery_channel, recipient, workstation, created_at, completed_at,
        mail_spool_id) VALUES
    (1, 5001, 'NGW', 'VK-2026-0101', DATE '2026-11-03',
     '{"invoiceType":"NGW","schemaVersion":1,"order":{"number":"A-7781","date":"2026-11-02","totalAmount":28490.00,"currency":"€","currencyCode":"EUR"},"orderingParty":{"name1":"Jana Kröger","name2":"","number":"K-10023","postalCode":"24103","city":"Kiel","country":"DE"},"vehicle":{"licensePlate":"KI-JK 204","brand":"Ford","model":"Puma","vin":"WF0FXXGCHFNA12345"},"warnings":[]}',
     'PDF', NULL, 'K', 'SENT', 'MAIL', 'j.kroeger@example.org', 'ARBEITSPLATZ-1', TIMESTAMPTZ '2026-11-03 10:15:00+01', TIMESTAMPTZ '2026-11-03 10:16:00+01',
     (SELECT id FROM mail_spool WHERE subject = 'Ihre Rechnung VK-2026-0101')),
    (1, 5002, 'NGW', 'VK-2026-0102', DATE '2026-11-20',
     '{"invoiceType":"NGW","schemaVersion":1,"order":{"number":"A-7802","date":"2026-11-19","totalAmount":41900.00,"currency":"€","currencyCode":"EUR"},"orderingParty":{"name1":"Holzbau Petersen","name2":"GmbH & Co. KG","number":"K-10311","postalCode":"24768","city":"Rendsburg","country":"DE"},"vehicle":{"licensePlate":"RD-HP 77","brand":"Opel","model":"Vivaro","vin":"W0VZRHNS0N1234567"},"warnings":["Kein Leitweg-ID hinterlegt"]}',
     'XRECHNUNG', (SELECT id FROM dms_file WHERE name = 'VK-2026-0102.xml'), 'K', 'DEFERRED', 'MAIL', 'buchhaltung@holzbau-petersen.example',
     'ARBEITSPLATZ-2', TIMESTAMPTZ '2026-11-20 14:02:00+01', NULL, NULL),
    (1, 7001, 'WERKSTATT', 'WR-2026-3307', DATE '2026-11-21',
     '{"invoiceType":"WERKSTATT","schemaVersion":1,"order":{"number":"W-33071","date":"2026-11-21","totalAmount":389.40,"currency":"€","currencyCode":"EUR"},"orderingParty":{"name1":"Tom Hansen","name2":"","number":"K-10999","postalCode":"24105","city":"Kiel","country":"DE"},"vehicle":{"licensePlate":"KI-TH 12","brand":"Peugeot","model":"208","vin":"VR3UPHNKSLT123456"},"warnings":[]}',
     'PDF', NULL, 'K', 'SENT', 'PRINT', NULL, 'ARBEITSPLATZ-1', TIMESTAMPTZ '2026-11-21 09:40:00+01', TIMESTAMPTZ '2026-11-21 09:41:00+01', NULL);
