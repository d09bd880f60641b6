/*
 * Defines an invisible rectangular trigger. The constructor scales its corners by 256 and
 * registers it with the owning TileMap. On each update where the watched actor's bounds overlap
 * it, update reports the id to the mission, first removing itself if removeOnHit is set, which id
 * 500 always clears.
 */
import javax.microedition.lcdui.Graphics;

class BoundedSprite extends Entity
{

	BoundedSprite( Entity owner, Actor actor, int px, int py, int pm, int py2, int id, boolean remAfter )
	{
		next = owner;
		bounds = actor;
		x = px << 8;
		y = py << 8;
		maxX = pm << 8;
		maxY = py2 << 8;
		removeOnHit = remAfter;
		kind2 = id;
		if ( kind2 == 500 )
			removeOnHit = false;
		kind = 31;
		( ( TileMap ) next ).addSprite( this, false );
	}

	final void paint( Graphics g )
	{
	}

	// fires the event once the actor's bounds overlap this region
	final void update()
	{
		int id = kind2;
		int intersectRect[] = new int[4];
		int nr[] = bounds.getBounds();
		intersectRect[ 0 ] = nr[ 0 ] > x ? nr[ 0 ] : x;
		intersectRect[ 1 ] = nr[ 1 ] > y ? nr[ 1 ] : y;
		intersectRect[ 2 ] = nr[ 2 ] < maxX ? nr[ 2 ] : maxX;
		intersectRect[ 3 ] = nr[ 3 ] < maxY ? nr[ 3 ] : maxY;
		// Only a strictly inverted intersection rejects, so touching edges count as overlap.
		if ( intersectRect[ 0 ] > intersectRect[ 2 ] || intersectRect[ 1 ] > intersectRect[ 3 ] )
			return;
		if ( removeOnHit )
			GameCanvas.instance.mission.removeSprite( this );
		GameCanvas.instance.mission.onEvent( id );
	}

	int maxX;
	int maxY;
	Actor bounds;
	int kind2;
	boolean removeOnHit;
}
