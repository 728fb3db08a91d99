package dev.melnevio;

final class PendingDocumentRequest {
    /**
     * A picker result counts only while a selection is open; an export result also needs the page
     * settings that the export was started with.
     */
    static boolean accepts(int request, boolean selecting, boolean exportReady) {
        return selecting && (request != 51 || exportReady);
    }
}
