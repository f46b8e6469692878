-- The database and table that Train reads its ratings from.
CREATE DATABASE IF NOT EXISTS dfki_music_recommender;

CREATE TABLE IF NOT EXISTS dfki_music_recommender.user_song_rates (
    user_id VARCHAR(255) NOT NULL,
    song_id VARCHAR(255) NOT NULL,
    -- Pace level, 0..5.
    pace INT NOT NULL,
    rating DOUBLE NOT NULL
);
