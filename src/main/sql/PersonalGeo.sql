-- Schema and code lists of the PersonalGeo.db asset that DBHelper copies on a fresh install.
-- REPORT_DETAIL and the report views are created by DBHelper itself (user_version stays 0).

CREATE TABLE DH_CODE_TYPE (_ID INTEGER PRIMARY KEY, CODE_TYPE TEXT, CODE_DESC TEXT,
    CODETYPE_CHILD TEXT, CODETYPE_PARENT TEXT, IS_MODIFIER TEXT);
CREATE TABLE DH_CODE (_ID INTEGER PRIMARY KEY, TYPE TEXT, CODE TEXT, NAME TEXT,
    DESCRIPTION TEXT, ORDERING INTEGER);
CREATE TABLE DH_COLLAR (_ID INTEGER PRIMARY KEY, DRILL_NAME TEXT);
CREATE TABLE DH_INTERVALS (_ID INTEGER PRIMARY KEY, DRILL_ID INTEGER, DRILL_NAME TEXT,
    DEPTH_FROM NUMERIC, DEPTH_TO NUMERIC, LITHOLOGY_CODE TEXT, LITHOLOGY TEXT);
CREATE TABLE DH_MODIFIERS (_ID INTEGER PRIMARY KEY, LOG_ID INTEGER, MODIFIER_TYPE TEXT,
    MODIFIER_CODE_VAL TEXT, MODIFIER_COMMENT TEXT);
CREATE TABLE DH_QUALIFIERS (_ID INTEGER PRIMARY KEY, MODIFIER_ID INTEGER, QUALIFIER_TYPE TEXT,
    QUALIFIER_CODE_VAL TEXT, QUALIFIER_NUM_VAL NUMERIC);
CREATE TABLE GEN_SETTINGS (_ID INTEGER PRIMARY KEY, TYPE TEXT, CODE TEXT, NAME TEXT, DESCRIPTION TEXT,
    CODE_VAL TEXT);

INSERT INTO DH_CODE_TYPE (CODE_TYPE, CODE_DESC, CODETYPE_CHILD, CODETYPE_PARENT, IS_MODIFIER) VALUES
    ('rock_type', 'lithology', NULL, NULL, 'N'),
    ('colour', 'colour', 'colour_shade', 'appearance', 'Y'),
    ('colour_shade', 'colour shade', NULL, NULL, 'N'),
    ('weathering', 'weathering', 'intensity', 'appearance', 'Y'),
    ('intensity', 'intensity', NULL, NULL, 'N'),
    ('alteration', 'alteration', NULL, 'alt_min', 'Y'),
    ('alt_text', 'alteration style', NULL, NULL, 'N'),
    ('mineralisation', 'mineralisation', NULL, 'alt_min', 'Y'),
    ('min_text', 'mineralisation style', NULL, NULL, 'N'),
    ('veining', 'veining', NULL, 'alt_min', 'Y'),
    ('geol_text', 'geological feature', NULL, 'geol_feat', 'Y');

INSERT INTO DH_CODE (TYPE, CODE, NAME, ORDERING) VALUES
    ('rock_type', 'BAS', 'basalt', 1),
    ('rock_type', 'GRN', 'granite', 2),
    ('rock_type', 'SST', 'sandstone', 3),
    ('rock_type', 'SHL', 'shale', 4),
    ('colour', 'RED', 'red', 1),
    ('colour', 'GRY', 'grey', 2),
    ('colour', 'BRN', 'brown', 3),
    ('colour_shade', 'LT', 'light', 1),
    ('colour_shade', 'DK', 'dark', 2),
    ('weathering', 'SW', 'slightly weathered', 1),
    ('weathering', 'HW', 'highly weathered', 2),
    ('intensity', 'WK', 'weak', 1),
    ('intensity', 'MD', 'moderate', 2),
    ('intensity', 'INT', 'intense', 3),
    ('alteration', 'CHL', 'chlorite', 1),
    ('alteration', 'SER', 'sericite', 2),
    ('alt_text', 'PER', 'pervasive', 1),
    ('alt_text', 'PAT', 'patchy', 2),
    ('mineralisation', 'PY', 'pyrite', 1),
    ('mineralisation', 'CPY', 'chalcopyrite', 2),
    ('min_text', 'DIS', 'disseminated', 1),
    ('min_text', 'BLB', 'blebby', 2),
    ('geol_text', 'FLT', 'fault', 1),
    ('geol_text', 'SHZ', 'shear zone', 2);
