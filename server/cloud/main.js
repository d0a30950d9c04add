// Cloud Code of the local Parse backend (the app calls no cloud functions).
