/*
 * Menu entry with a label and an optional list of choices; advance steps through the choices and
 * wraps, and with no choices the entry stays a plain label whose value is empty.
 */
package unnamed;

public final class MenuOption
{
        private String[] choices;
        public String label;
        public byte selectedIndex = 0;
        public MenuOption(String label) { this(label, null); }
        public MenuOption(String label, String[] choices)
        {
                this.choices = choices;
                this.label = label;
        }
        public final String getLabelWithValue()
        {
                return (choices == null) ? label : (label + ": " + choices[selectedIndex]);
        }
        public final String getValue()
        {
                return (choices == null) ? "" : choices[selectedIndex];
        }
        public final void advance()
        {
                if (choices != null)
                {
                        selectedIndex++;
                        // With three choices, index 2 advances back to 0.
                        if (selectedIndex >= choices.length)
                        {
                                selectedIndex = 0;
                        }
                }
        }
}
