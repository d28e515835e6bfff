Formulare ohne Datenfelder
