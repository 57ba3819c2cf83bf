/**
 * Holds shared engine, canvas, session, store and sound references as statics for the controller
 * and screens.
 */
abstract class GameContext {

   // game engine
   public static GameView engine;
   // drawing canvas
   public static Canvas canvas;
   // Bluetooth
   public static BluetoothConnection session;
   // record store
   public static RecordStoreIO recordStore;
   // sound effects
   public static SoundManager sound;
   public static GameController controller;
   
   
}
