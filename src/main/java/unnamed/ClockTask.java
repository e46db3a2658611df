/*
 * Advances one of two hours/minutes/seconds clocks stored on a BoardCanvas each time its timer
 * fires, then asks the canvas to redraw. It counts down with borrow or up with carry. firstClock
 * picks the first* fields and firstTimer, otherwise the second* fields and secondTimer, and
 * countingDown picks the direction. When a countdown runs out, the task cancels its timer, marks
 * the game over and sets the result text.
 */
package unnamed;

import java.util.TimerTask;

public final class ClockTask extends TimerTask {
  
     public BoardCanvas game;
    
     /**
      * true drives the first* fields on game, false the second* ones; both flags are fixed for the
      * task's lifetime.
      */
     private boolean firstClock;
     private boolean countingDown;
     
    public  ClockTask (BoardCanvas ui, boolean first, boolean direction) {
      
         game = ui;
         firstClock = first;
         countingDown = direction;
         
    }
    
    /**
     * Runs on the Timer's own thread each tick, and changes game's clock fields directly.
     */
    public final void run() {
  
        if (countingDown) {
          
            tickDown();
            
        } else {
          
            tickUp(); 
            
        }
    }
    
    private final void tickDown() {
  
        if (firstClock) {
          
           // Borrow chain: 1:00:00 becomes 0:59:59, with seconds and then minutes wrapping to 59
           // and taking one from the next unit.
           game.firstSeconds--;
           
           if (game.firstSeconds < 0) {
             
               game.firstSeconds = 59;
               game.firstMinutes--;
               
           }
           
           if (game.firstMinutes < 0) {
             
               game.firstMinutes = 59;
               game.firstHours--;
               
           }
           
           // Checked after the borrow, so reaching 0:00:00 ends the clock on that tick. A clock
           // already at 0:00:00 goes to -1 hours and ends here too.
           if (game.firstHours < 0 || (game.firstHours == 0 && game.firstMinutes == 0 && game.firstSeconds == 0)) {
             
              game.firstHours = 0;
              game.firstMinutes = 0;
              game.firstSeconds = 0;
              
              (game.firstTimer).cancel();
              game.firstTimer = null;
              
              // Expiry of the first clock sets gameLost, while expiry of the second clock sets
              // gameFinished.
              game.gameLost = true;
              game.browsingHistory = false;
              
              // In gameMode 0 the text depends on playerColor; in any other mode this clock
              // running out always reports the same winner.
              if (game.gameMode == 0) {
                
                if (game.playerColor == 0) {
                 
                    game.overlayText = "Black win!";
                    
                }
                  
                else {
                 
                  game.overlayText = "White win!";
                  
                }
                
              } else {
                
                game.overlayText = "Black win!";
                
              }
              
              game.refreshScreen();
              
              return;
              
           }
           
           // clockDirty marks the clock display as changed for the redraw that follows.
           game.clockDirty = true;
           game.refreshScreen();
           
      } else {
      
          game. secondSeconds--;
          
          if (game.secondSeconds < 0) {
            
              game.secondSeconds = 59;
              game.secondMinutes--;
              
          }
          
          if (game.secondMinutes < 0) {
              
            game.secondMinutes = 59;
            game.secondHours--;
            
          }
          
          if (game.secondHours < 0 || (game.secondHours == 0 && game.secondMinutes == 0 && game.secondSeconds == 0)) {
            
              game.secondHours = 0;
              game.secondMinutes = 0;
              game.secondSeconds = 0;
              
              (game.secondTimer).cancel();
              game.secondTimer = null;
              
              
              game.gameFinished = true;
              game.browsingHistory = false;
              
              if (game.gameMode == 0) {
                if (game.playerColor == 0) {
                  
                    game.overlayText = "White win!";
                    
                } else {
                 
                    game.overlayText = "Black win!";
                    
                }
              } else {
                game.overlayText = "White win!";
              }
              
              game.refreshScreen();
              
              return;
              
          }
          
          game.clockDirty = true;
          game.refreshScreen();
          
          return;
        }
    }
    
    private final void tickUp() {
  
        if (firstClock) {
           
           game.firstSeconds++;
           
           // The carry chain mirrors the countdown: 0:59:59 becomes 1:00:00, and hours have no
           // upper limit.
           if (game.firstSeconds > 59) {
             
               game.firstSeconds = 0;
               game.firstMinutes++;
               
           }
           
           if (game.firstMinutes > 59) {
             
               game.firstMinutes = 0;
               game.firstHours ++;
               
           }
           
           game.clockDirty = true;
           game.refreshScreen();
           
      } else {
           
          game.secondSeconds++;
          
          if (game.secondSeconds > 59) {
            
            game.secondSeconds = 0;
            game.secondMinutes++;
            
          }
          
          if (game.secondMinutes > 59) {
            
            game.secondMinutes = 0;
            game.secondHours++;
            
          }
          
          game.clockDirty = true;
          game.refreshScreen();
          
      }
    }
}
