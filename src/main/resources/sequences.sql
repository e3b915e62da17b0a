-- The table that DBSequenceManager reads with its default names: one row a sequence.
-- seq_count is the last number reserved; seq_offset is the size of the block reserved at a time.
CREATE TABLE sequences (
	seq_name VARCHAR(64) PRIMARY KEY,
	seq_count BIGINT NOT NULL,
	seq_offset INT
);
