/*
 * Draws and runs a jigsaw built from one frog picture. The constructor paints that picture into a
 * 640-pixel square bitmap and builds one outline per piece, measured in board units. onDraw shows
 * placed pieces or empty slots on the board, then one page of four unplaced pieces in the tray,
 * then the piece being dragged. Touches, the tray methods and place all share selected, hint and
 * trayPage. A successful place picks a new piece through chooseFirst and reports through Events;
 * once the puzzle is complete the view turns square and ignores touches.
 */
package com.norvilia.pocketpond;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

final class FrogPuzzleView extends View {
    final FrogPuzzle puzzle; final MainActivity activity; private final Events events;
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); private final Bitmap picture; private final Path[] cuts;
    /**
     * trayPage counts groups of four tray entries, and pointer is the id of the touch being
     * followed, or -1 when none is.
     */
    boolean preview; int selected=-1; int hint=-1; int trayPage; private int pointer=-1; private float cell,left,top,boardSize,dragX,dragY,downX,downY,trayTop,trayCell; private boolean dragging;
    interface Events { void selected(); void placed(); void feedback(boolean right); }

    FrogPuzzleView(MainActivity activity,FrogPuzzle p,Events e){super(activity);this.activity=activity;puzzle=p;events=e;preview=p.level==0;picture=Bitmap.createBitmap(640,640,Bitmap.Config.ARGB_8888);Canvas c=new Canvas(picture);
        // When picture is not above zero, style indexes a three-name scene array, so it must be 0,
        // 1 or 2 here.
        if(p.picture>0)c.drawBitmap(activity.expansionArt.image("puzzle-"+ProgressRules.NAMES[p.frog].toLowerCase(Locale.ROOT)+"-"+String.format(Locale.ROOT,"%02d",p.picture)),null,new RectF(0,0,640,640),paint);
        else{c.drawColor(0xffb9dcb1);activity.art.full(c,new String[]{"morning","sunset","moonlit"}[p.style],new RectF(0,0,640,640),paint);paint.setColor(0x40517c58);c.drawOval(78,470,562,590,paint);paint.setColor(0xffffffff);activity.art.frame(c,ProgressRules.NAMES[p.frog].toLowerCase(Locale.ROOT),0,320,330,570,paint);}    cuts=new Path[p.count];for(int i=0;i<cuts.length;i++)cuts[i]=cut(i);setContentDescription("Frog puzzle board. Choose a piece below, then tap its space. You can also use the Choose piece and Place selected piece buttons.");setFocusable(true);setClickable(true);setSoundEffectsEnabled(false);chooseFirst();}
    // Outline of piece i in board units; outer edges stay straight.
    private Path cut(int i){int x=i%puzzle.side,y=i/puzzle.side;Path p=new Path();p.moveTo(x,y);edge(p,x,y,x+1,y,y==0?0:sign(i-puzzle.side,1));edge(p,x+1,y,x+1,y+1,x==puzzle.side-1?0:sign(i,0));edge(p,x+1,y+1,x,y+1,y==puzzle.side-1?0:-sign(i,1));edge(p,x,y+1,x,y,x==0?0:-sign(i-1,0));p.close();return p;}
    // Direction of the tab on a shared edge, so neighbouring pieces fit together.
    private int sign(int i,int e){return((i*7+e*3+puzzle.frog)&1)==0?1:-1;}
    // Style 1 cuts straight, style 2 uses a soft wave, any other style a classic knob.
    private void edge(Path p,float x1,float y1,float x2,float y2,int jut){float dx=x2-x1,dy=y2-y1,nx=-dy*jut,ny=dx*jut;if(jut==0||puzzle.style==1){p.lineTo(x2,y2);}else if(puzzle.style==2){p.cubicTo(x1+dx*.25f+nx*.16f,y1+dy*.25f+ny*.16f,x1+dx*.75f+nx*.16f,y1+dy*.75f+ny*.16f,x2,y2);}else{p.lineTo(x1+dx*.34f,y1+dy*.34f);p.cubicTo(x1+dx*.43f,y1+dy*.43f,x1+dx*.30f+nx*.19f,y1+dy*.30f+ny*.19f,x1+dx*.50f+nx*.19f,y1+dy*.50f+ny*.19f);p.cubicTo(x1+dx*.70f+nx*.19f,y1+dy*.70f+ny*.19f,x1+dx*.57f,y1+dy*.57f,x1+dx*.66f,y1+dy*.66f);p.lineTo(x2,y2);} }
    /**
     * The extra height holds one tray row, which is a quarter of the width, plus a 36dp label gap;
     * at a width of 400 px that is 400 + 100 + 36dp.
     */
    @Override protected void onMeasure(int w,int h){int size=MeasureSpec.getSize(w);setMeasuredDimension(size,puzzle.complete()?size:size+size/4+activity.dp(36));}
    /**
     * Each board cell is the board width divided by side, and the tray is always four cells across
     * the full width.
     */
    @Override protected void onSizeChanged(int w,int h,int ow,int oh){left=activity.dp(8f);top=activity.dp(8f);boardSize=w-left*2;cell=boardSize/puzzle.side;trayTop=top+boardSize+activity.dp(36);trayCell=w/4f;}
    /**
     * Stroke widths are divided by the scale so outlines stay near a fixed pixel width. A tray
     * piece is shifted back by its own column and row so its square lands in the cell: piece 5
     * with side 4 sits at (1,1), so x moves left by one size. trayPage resets to 0 when it points
     * past the last entry.
     */
    @Override protected void onDraw(Canvas c){paint.setStyle(Paint.Style.FILL);paint.setColor(0xff123b3d);c.drawRoundRect(left-activity.dp(4),top-activity.dp(4),left+boardSize+activity.dp(4),top+boardSize+activity.dp(4),activity.dp(14),activity.dp(14),paint);if(puzzle.complete()){int save=c.save();Path clip=new Path();clip.addRoundRect(new RectF(left,top,left+boardSize,top+boardSize),activity.dp(10),activity.dp(10),Path.Direction.CW);c.clipPath(clip);paint.setColor(0xffffffff);c.drawBitmap(picture,null,new RectF(left,top,left+boardSize,top+boardSize),paint);c.restoreToCount(save);return;}if(preview){paint.setAlpha(110);c.drawBitmap(picture,null,new RectF(left,top,left+boardSize,top+boardSize),paint);paint.setAlpha(255);}for(int i=0;i<puzzle.count;i++){if(puzzle.has(i))piece(c,i,left,top,cell,false);else{int save=c.save();c.translate(left,top);c.scale(cell,cell);paint.setStyle(Paint.Style.FILL);paint.setColor(i==hint?0xffcce8a2:0x305d9887);c.drawPath(cuts[i],paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.2f/cell);paint.setColor(0xff82a89a);c.drawPath(cuts[i],paint);paint.setStyle(Paint.Style.FILL);c.restoreToCount(save);}}paint.setColor(0xffbed2bd);paint.setTextAlign(Paint.Align.CENTER);paint.setTextSize(activity.dp(12));c.drawText("CHOOSE A PIECE · DRAG OR TAP",getWidth()/2f,trayTop-activity.dp(12),paint);int[] t=puzzle.tray();if(trayPage*4>=t.length)trayPage=0;for(int i=0;i<4&&trayPage*4+i<t.length;i++){int p=t[trayPage*4+i];float x=i*trayCell;paint.setColor(selected==p?0xff416e58:0xff214b49);c.drawRoundRect(x+activity.dp(3),trayTop,x+trayCell-activity.dp(3),trayTop+trayCell,activity.dp(12),activity.dp(12),paint);float size=trayCell*.65f;piece(c,p,x+(trayCell-size)/2-(p%puzzle.side)*size,trayTop+(trayCell-size)/2-(p/puzzle.side)*size,size,selected==p);}if(dragging&&selected>=0)piece(c,selected,dragX-cell*.5f-(selected%puzzle.side)*cell,dragY-cell*.5f-(selected/puzzle.side)*cell,cell,true);}
    /**
     * The whole picture is drawn at side units under the clip, so only this piece's part shows;
     * the outline is stroked in a second save so the clip does not cut it.
     */
    private void piece(Canvas c,int i,float x,float y,float s,boolean glow){int save=c.save();c.translate(x,y);c.scale(s,s);c.clipPath(cuts[i]);paint.setColor(0xffffffff);paint.setAlpha(255);c.drawBitmap(picture,null,new RectF(0,0,puzzle.side,puzzle.side),paint);c.restoreToCount(save);save=c.save();c.translate(x,y);c.scale(s,s);paint.setStyle(Paint.Style.STROKE);paint.setColor(glow?0xffffe5a1:0xaa244b40);paint.setStrokeWidth(activity.dp(glow?2:.7f)/s);c.drawPath(cuts[i],paint);paint.setStyle(Paint.Style.FILL);c.restoreToCount(save);}
    /**
     * Clamps trayPage to the last page, (length-1)/4, and selects that page's first entry, or -1
     * when the tray is empty; with 6 pieces left, pages 0 and 1 are valid.
     */
    void chooseFirst(){int[] t=puzzle.tray();trayPage=Math.max(0,Math.min(trayPage,Math.max(0,(t.length-1)/4)));selected=t.length==0?-1:t[trayPage*4];}
    /**
     * Ignores indexes out of range and pieces already placed, then moves the tray to the page that
     * holds the chosen piece.
     */
    void choose(int i){if(i<0||i>=puzzle.count||puzzle.has(i))return;selected=i;hint=-1;int[] t=puzzle.tray();for(int j=0;j<t.length;j++)if(t[j]==i)trayPage=j/4;events.selected();invalidate();}
    /**
     * Rounds up, so 5 remaining pieces make 2 pages.
     */
    int trayPages(){return(puzzle.remaining()+3)/4;}
    /**
     * floorMod wraps backwards too: from page 0 with d = -1 and 3 pages, it lands on page 2.
     */
    void turnTray(int d){int pages=trayPages();if(pages>0){trayPage=Math.floorMod(trayPage+d,pages);choose(puzzle.tray()[trayPage*4]);}}
    void nextTray(){turnTray(1);}
    /**
     * The hint is cleared and feedback is sent whether or not the piece fits; only a success moves
     * the selection on and reports placed.
     */
    boolean place(int slot){boolean ok=puzzle.place(selected,slot);hint=-1;if(ok){chooseFirst();events.placed();}events.feedback(ok);invalidate();return ok;}
    /**
     * Returns a row-major slot: with left = top = 8, cell 100 and side 3, the point (250, 120)
     * gives column 2 and row 1, which is slot 5.
     */
    int slot(float x,float y){if(x<left||y<top||x>=left+boardSize||y>=top+boardSize)return-1;return(int)((y-top)/cell)*puzzle.side+(int)((x-left)/cell);}
    /**
     * A press in the tray selects the piece under the finger, and the parent is asked not to steal
     * the gesture. Dragging starts only when the press began in the tray and moved more than 8dp.
     * Lifting over the board places the selected piece, so a tap on a slot also places it. Cancel,
     * or losing the followed pointer, resets the drag.
     */
    @Override public boolean onTouchEvent(MotionEvent e){if(puzzle.complete())return true;int action=e.getActionMasked();if(action==MotionEvent.ACTION_DOWN){pointer=e.getPointerId(0);downX=dragX=e.getX();downY=dragY=e.getY();dragging=false;if(e.getY()>=trayTop&&e.getY()<trayTop+trayCell){int[] t=puzzle.tray();int slot=trayPage*4+(int)(e.getX()/trayCell);if(slot>=0&&slot<t.length){choose(t[slot]);getParent().requestDisallowInterceptTouchEvent(true);}}else if(slot(e.getX(),e.getY())>=0){getParent().requestDisallowInterceptTouchEvent(true);}return true;}int index=e.findPointerIndex(pointer);if(action==MotionEvent.ACTION_CANCEL||index<0){dragging=false;pointer=-1;getParent().requestDisallowInterceptTouchEvent(false);invalidate();return true;}if(action==MotionEvent.ACTION_MOVE){dragX=e.getX(index);dragY=e.getY(index);if(downY>=trayTop&&Math.hypot(dragX-downX,dragY-downY)>activity.dp(8))dragging=true;invalidate();return true;}if(action==MotionEvent.ACTION_UP){int slot=slot(e.getX(index),e.getY(index));if(slot>=0)place(slot);dragging=false;pointer=-1;performClick();getParent().requestDisallowInterceptTouchEvent(false);invalidate();return true;}return true;}
    @Override public boolean performClick(){super.performClick();return true;}
}
