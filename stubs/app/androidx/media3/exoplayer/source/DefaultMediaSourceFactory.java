/* Stand-in for androidx.media3's DefaultMediaSourceFactory: the data source it reads through. */
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DefaultHttpDataSource;

public final class DefaultMediaSourceFactory {
    final DefaultHttpDataSource.Factory dataSource;

    public DefaultMediaSourceFactory(DefaultHttpDataSource.Factory dataSource) { this.dataSource = dataSource; }
}
