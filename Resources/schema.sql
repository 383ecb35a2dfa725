-- ORCH_Daemon tables (T-SQL), as the daemon reads and writes them
CREATE TABLE ORCH_RUN_PROCESSI (
    c_Contesto varchar(50) NOT NULL,
    c_Run varchar(50) NOT NULL,
    c_Catena varchar(50) NOT NULL,
    c_Fase varchar(50) NULL,
    c_Processo varchar(50) NOT NULL,
    n_Sequenza int NOT NULL,
    x_Shell varchar(255) NOT NULL,
    f_Lancio char(1) NULL,
    f_Verifica char(1) NULL,
    f_PntVerifica char(1) NOT NULL DEFAULT 'N',
    c_Stato char(1) NULL,
    c_Esito varchar(100) NULL,
    n_PID int NULL,
    n_ReturnCode int NULL,
    d_Inizio datetime NULL,
    d_Fine datetime NULL,
    d_Update datetime NULL,
    PRIMARY KEY (c_Contesto, c_Run, n_Sequenza)
);

CREATE TABLE ORCH_WK_PROCESS (
    c_Contesto varchar(50) NULL,
    c_Run varchar(50) NULL,
    c_Catena varchar(50) NULL,
    c_Fase varchar(50) NULL,
    c_Processo varchar(50) NULL,
    n_Sequenza int NULL,
    f_Lancio char(1) NULL,
    f_Verifica char(1) NULL,
    n_PID int NULL,
    n_ReturnCode int NULL,
    d_Inizio datetime NULL,
    d_Fine datetime NULL
);

CREATE TABLE ORCH_WK_LOGSHELL (
    x_Shell varchar(255) NULL,
    c_Run varchar(50) NULL,
    d_LogShell datetime NULL,
    f_LogShell char(1) NULL,
    n_PID int NULL,
    n_ReturnCode int NULL
);

CREATE TABLE ORCH_RUN_EMAIL (
    c_Contesto varchar(50) NOT NULL,
    c_Run varchar(50) NOT NULL,
    x_email varchar(255) NOT NULL
);

CREATE TABLE ORCH_PARAMETRI (
    c_SetParametri varchar(50) NOT NULL,
    c_Chiave varchar(50) NOT NULL,
    x_Valore varchar(255) NULL
);

CREATE TABLE ORCH_INPUT (
    c_Run varchar(50) NOT NULL,
    c_Catena varchar(50) NOT NULL,
    c_Processo varchar(50) NOT NULL,
    x_Input varchar(50) NOT NULL
);

CREATE TABLE ORCH_RISORSE (
    d_survey datetime NOT NULL,
    p_CPU decimal(5,1) NULL,
    p_Disk decimal(5,1) NULL
);
