-- Datenbankschema des DMS (Stand 76). Jede Anweisung lässt vorhandene Tabellen und Zeilen stehen,
-- so dass die Datei auch auf eine teilweise angelegte Datenbank angewendet werden kann.

CREATE TABLE IF NOT EXISTS firma (
    company_code   integer PRIMARY KEY,
    name           text    NOT NULL
);

CREATE TABLE IF NOT EXISTS mitarbeiter (
    id             serial  PRIMARY KEY,
    company_code   integer NOT NULL REFERENCES firma (company_code),
    full_name      text    NOT NULL,
    kuerzel        text    NOT NULL,
    passwort       text    NOT NULL,
    rechte         text    NOT NULL DEFAULT 'user',   -- user, admin oder superadmin
    internal_admin boolean NOT NULL DEFAULT false,
    UNIQUE (company_code, kuerzel)
);

CREATE TABLE IF NOT EXISTS server_property (
    plugin         text NOT NULL DEFAULT '',
    property_key   text NOT NULL,
    property_value text,
    PRIMARY KEY (plugin, property_key)
);

INSERT INTO server_property (plugin, property_key, property_value) VALUES ('', 'db_version', '76')
    ON CONFLICT DO NOTHING;

-- Dateiablage: size ist die Originalgröße, db_size die gespeicherte (bei compression_enabled gzip).
CREATE TABLE IF NOT EXISTS dms_file (
    id                      serial      PRIMARY KEY,
    plugin                  text        NOT NULL DEFAULT '',
    company_code            integer     NOT NULL DEFAULT 0,
    name                    text        NOT NULL,
    media_type              text,
    size                    bigint      NOT NULL DEFAULT 0,
    db_size                 bigint      NOT NULL DEFAULT 0,
    create_by               integer     NOT NULL DEFAULT 0,
    change_by               integer     NOT NULL DEFAULT 0,
    file_creation_time      timestamptz,
    file_modification_time  timestamptz,
    create_time             timestamptz NOT NULL DEFAULT now(),
    change_time             timestamptz,
    last_access_time        timestamptz,
    compression_enabled     boolean     NOT NULL DEFAULT false,
    version_control_enabled boolean     NOT NULL DEFAULT false,
    auto_delete_time        timestamptz,
    archive                 boolean     NOT NULL DEFAULT false,
    content                 bytea
);

-- Frühere Inhalte von Dateien mit Versionskontrolle.
CREATE TABLE IF NOT EXISTS dms_file_version (
    id                  serial      PRIMARY KEY,
    file_id             integer     NOT NULL REFERENCES dms_file (id) ON DELETE CASCADE,
    name                text        NOT NULL,
    media_type          text,
    size                bigint      NOT NULL,
    compression_enabled boolean     NOT NULL,
    content             bytea,
    replaced_at         timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS print_job_log (
    id           bigserial   PRIMARY KEY,
    print_job_id integer     NOT NULL,
    log_type     text        NOT NULL,
    log          text        NOT NULL,
    logged_at    timestamptz NOT NULL DEFAULT now(),
    exception    text
);

CREATE TABLE IF NOT EXISTS mail_spool (
    id            serial      PRIMARY KEY,
    company_code  integer     NOT NULL,
    sender        text,
    recipient     text        NOT NULL,
    subject       text,
    status        text        NOT NULL,
    attempts      integer     NOT NULL DEFAULT 0,
    created_at    timestamptz NOT NULL DEFAULT now(),
    sent_at       timestamptz,
    error_message text
);

CREATE TABLE IF NOT EXISTS mail_spool_log (
    id            bigserial   PRIMARY KEY,
    mail_spool_id integer     NOT NULL,
    log_type      text        NOT NULL,
    log           text        NOT NULL,
    logged_at     timestamptz NOT NULL DEFAULT now(),
    exception     text
);

-- Rechnungsversand: ein Eintrag je Versandvorgang (invoice_type WERKSTATT, MIETWAGEN oder NGW;
-- invoice_format PDF, ZUGFERD oder XRECHNUNG; document_data die Kopfdaten als JSON).
CREATE TABLE IF NOT EXISTS invoice_dispatch_log (
    id                 bigserial   PRIMARY KEY,
    company_code       integer     NOT NULL,
    invoice_id         bigint      NOT NULL,
    invoice_type       text        NOT NULL,
    invoice_number     text,
    invoice_date       date,
    document_data      text,
    invoice_format     text,
    file_id            integer,
    receiver_type      text,
    status             text        NOT NULL,
    delivery_channel   text,
    recipient          text,
    workstation        text,
    employee_id        integer,
    created_at         timestamptz NOT NULL DEFAULT now(),
    generated_at       timestamptz,
    completed_at       timestamptz,
    last_attempt_at    timestamptz,
    protocol_code      text,
    provider_reference text,
    error_message      text,
    provider_response  text,
    print_job_id       integer,
    mail_spool_id      integer
);

CREATE INDEX IF NOT EXISTS invoice_dispatch_log_company_created
    ON invoice_dispatch_log (company_code, created_at);

CREATE TABLE IF NOT EXISTS invoice_archive (
    id           bigserial   PRIMARY KEY,
    company_code integer     NOT NULL,
    invoice_id   bigint      NOT NULL,
    invoice_type text        NOT NULL,
    archived_at  timestamptz NOT NULL DEFAULT now(),
    UNIQUE (company_code, invoice_type, invoice_id)
);

-- Archivierte PDFs einer Rechnung, je Empfängerart (pdf_type = receiver_type des Versands).
CREATE TABLE IF NOT EXISTS invoice_archive_pdf (
    id         bigserial PRIMARY KEY,
    invoice_id bigint    NOT NULL,
    pdf_type   text      NOT NULL,
    file_id    integer   NOT NULL
);

-- Protokoll der Clients (Meldungen ab WARN).
CREATE TABLE IF NOT EXISTS client_log (
    id          bigserial   PRIMARY KEY,
    logged_at   timestamptz NOT NULL,
    level       text        NOT NULL,
    logger      text        NOT NULL,
    message     text,
    exception   text,
    client_uuid text,
    client_host text
);
