/*
 * Tells Hilt which implementation to inject for each repository interface, so constructors can ask
 * for the interface while the concrete class is chosen in this one place. Every binding is
 * installed in the singleton component.
 */
package com.elmerio.app.di

import com.elmerio.app.data.repository.DailyNoteRepositoryImpl
import com.elmerio.app.data.repository.PackageRepositoryImpl
import com.elmerio.app.data.repository.ParcelArchiveRepositoryImpl
import com.elmerio.app.data.repository.ProfileRepositoryImpl
import com.elmerio.app.data.repository.SupabaseAuthRepository
import com.elmerio.app.domain.repository.AuthRepository
import com.elmerio.app.domain.repository.DailyNoteRepository
import com.elmerio.app.domain.repository.PackageRepository
import com.elmerio.app.domain.repository.ParcelArchiveRepository
import com.elmerio.app.domain.repository.ProfileRepository
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class RepositoryModule {
    @Binds abstract fun bindAuthRepository(impl: SupabaseAuthRepository): AuthRepository
    @Binds abstract fun bindDailyNoteRepository(impl: DailyNoteRepositoryImpl): DailyNoteRepository
    @Binds abstract fun bindPackageRepository(impl: PackageRepositoryImpl): PackageRepository
    @Binds abstract fun bindParcelArchiveRepository(impl: ParcelArchiveRepositoryImpl): ParcelArchiveRepository
    @Binds abstract fun bindProfileRepository(impl: ProfileRepositoryImpl): ProfileRepository
}
