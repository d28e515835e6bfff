Leeres Formular Probefahrt
