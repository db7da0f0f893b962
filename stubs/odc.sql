-- Stand-in for the real database, which another tool fills: the seven exported tables with a
-- few plain columns and rows. Safe to load again.
CREATE TABLE IF NOT EXISTS software (id INT PRIMARY KEY, cpeEntryId INT, vulnerabilityId INT);
CREATE TABLE IF NOT EXISTS cpeEntry (id INT PRIMARY KEY, vendor VARCHAR(255), product VARCHAR(255));
CREATE TABLE IF NOT EXISTS reference (id INT PRIMARY KEY, vulnerabilityId INT, url VARCHAR(1000));
CREATE TABLE IF NOT EXISTS properties (id VARCHAR(50) PRIMARY KEY, val VARCHAR(255));
CREATE TABLE IF NOT EXISTS cweEntry (cwe VARCHAR(20) PRIMARY KEY, name VARCHAR(255));
CREATE TABLE IF NOT EXISTS cpeEcosystemCache (vendor VARCHAR(255), product VARCHAR(255), ecosystem VARCHAR(255), PRIMARY KEY (vendor, product));
CREATE TABLE IF NOT EXISTS vulnerability (id INT PRIMARY KEY, cve VARCHAR(20), description VARCHAR(1000));

MERGE INTO software KEY (id) VALUES (1, 1, 1), (2, 2, 1);
MERGE INTO cpeEntry KEY (id) VALUES (1, 'apache', 'commons-text'), (2, 'müller', 'tool');
MERGE INTO reference KEY (id) VALUES (1, 1, 'https://example.org/advisory/1');
MERGE INTO properties KEY (id) VALUES ('version', '5.1');
MERGE INTO cweEntry KEY (cwe) VALUES ('CWE-79', 'Cross-site Scripting');
MERGE INTO cpeEcosystemCache KEY (vendor, product) VALUES ('apache', 'commons-text', 'java');
MERGE INTO vulnerability KEY (id) VALUES (1, 'CVE-2022-42889', 'Remote code execution');
