/*
 * Shows a help form with one back command that returns to the menu. The text is chosen once in the
 * constructor from GameCanvas2.quitRequested: a purchase notice when it is set, otherwise credits,
 * controls and descriptions of the characters and objects.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class HelpForm extends Form implements CommandListener
{
    
    Command backCommand;
    
    /**
     * The owning MIDlet, used to switch screens when the back command is chosen.
     */
    midlet app;
    
    public HelpForm(midlet parent)
    {
        super("Pomoc");
        
        app = parent;
        
        backCommand = new Command("Powrót", Command.BACK, 0);
        addCommand(backCommand);
        // Registering itself routes the back command to commandAction.
        setCommandListener(this);
        
        // Read only here, so the text stays fixed for the life of this form. showScreen(4) builds
        // a new form each time it runs.
        if(GameCanvas2.quitRequested)
        {
          append("Jeśli gra spodobała się znajomym, mogą ją kupić za pomocą jednego z dwóch poniższych sposobów:\n\na) wysyłając smsa o treści SMS.KOD.000 na numer 70000 (koszt 9 pln netto, 10,88 pln z VAT)\n\nb) wchodząc na www.sklep.example/edukator/ i kupując grę za 4,5 pln z VAT płacąc przelewem\n\n\n\nNie zwlekaj! Ściągnij grę, póki jeszcze nie jest zakazana!");
        }
        else
        {
          append("PODMIOT (nie)ODPOWIEDZIALNY:\n\nPrzykładowe Studio © 2007\nwww.studio.example\n\nSTEROWANIE:\n\n- Lewo/4 - bieg w lewo, lub poprzednia wiadomość na Komunikatorze\n- Prawo/6 - bieg w prawo, lub następna wiadomość na Komunikatorze\n- Góra/2 - skok, lub wspinanie, lub przesunięcie wiadomości w górę na Komunikatorze\n- Dół/8 - schodzenie po drabinie lub piorunochronie, lub przesunięcie wiadomości w dół na Komunikatorze\n- Fire/5 - strzał mundurkiem\n- *(gwiazdka) - przeczytanie tekstu z tablicy, lub wejście do drzwi, lub pokazanie archiwum Komunikatora\n\nPOSTACIE/OBIEKTY:\n\n- Uczniowie - rzucają w RG-2 czym popadnie, przez co RG-2 traci energię. Na szczęście strzał z miotacza mundurków załatwia sprawę.\n- Paczki papierosów/Proce - wredna, deprawująca kontrabanda, którą uczniowie poukrywali na terenie całej szkoły. RG-2 musi zebrać wszystkie papierosy i proce, by móc przejść do następnej planszy.\n- Woźna - wścieka się gdy ktoś nie szanuje jej pracy. Kolizja z nią kosztuje RG-2 energię. Odporna na strzał z miotacza mundurków\n- Nauczyciel - kolizja z nim kosztuje RG-2 energię. Odporny na strzał z miotacza mundurków.\n- \"Gumowa\" kaczuszka - w rzeczywistości jest to wysokoenergetyczna mieszanka białka, węglowodanów i oleju napędowego (bez akcyzy), która dodaje RG-2 energii. O ile samo przeniesienie jej w czasie było dość proste, o tyle dużo trudniejsze okazało się nadanie jej bananowego posmaku.");
        }
    }
    
    
    public final void commandAction(Command c, Displayable d)
    {
        // Picks the command by its label and asks for screen 3, which showScreen builds as a fresh
        // GameCanvas2 while dropping its reference to this form.
        if(c.getLabel() == "Powrót") app.showScreen(3);
    }
    
}
