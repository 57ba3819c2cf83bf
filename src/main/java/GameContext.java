/**
 * Holds shared engine, canvas, session, store and sound references as statics for the controller
 * and screens.
 */
abstract class GameContext {

   //游戏引擎
   public static GameView engine;
   //画板
   public static Canvas canvas;
   //蓝牙
   public static BluetoothConnection session;
   //存储
   public static RecordStoreIO recordStore;
   //音效
   public static SoundManager sound;
   public static GameController controller;
   
   
}
