package planets.util;

/**
 * Shown the outcome of the update check.
 */
public interface UpdatePromptListener {
  void showUpdatePrompt(boolean updateAvailable);
}
