/*
 * Writes a whole number of seconds on the time label as minutes and seconds.
 */
package app.live.sing

import binding.LiveTimeBinding
import com.app.hero.ui.R

class TimeLabelUpdater(
    private val binding: LiveTimeBinding,
    private val fragment: LiveSingFragment
) {
    suspend operator fun invoke(duration: Int) {
        val minutes = duration / 60
        // For example, 125 gives minutes 2 and remain 5, while a negative input gives negative
        // parts.
        val remain = duration % 60
        binding.timeText.text = fragment.getString(R.string.time_format, minutes, remain)
        binding.timeText.setSelected(true)
    }
}
